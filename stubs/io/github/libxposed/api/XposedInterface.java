/*
 * Stand-in for the libxposed API's XposedInterface (no registry here serves the API): the hook
 * types that the module's hooks are written against.
 */
package io.github.libxposed.api;

public interface XposedInterface {

    /** One call of a hooked method, passed from hooker to hooker. */
    interface Chain {
        Object getThisObject();

        /** Runs the next hooker, or the original method after the last one. */
        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }
}
