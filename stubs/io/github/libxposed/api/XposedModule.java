/*
 * Stand-in for the libxposed API's XposedModule and for the framework behind it. The framework
 * creates the module with the no-argument constructor; hook(method) registers a hooker in this
 * process. Code standing in for hooked host code calls callThroughHooks, which runs the hookers
 * of that method around the original, as the framework does for a hooked method.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private static final Map<Method, List<Hooker>> HOOKS = new ConcurrentHashMap<>();

    public HookBuilder hook(Method origin) {
        return hooker -> HOOKS.computeIfAbsent(origin, m -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    public static Object callThroughHooks(Method method, Object thisObject, Callable<?> original) {
        try {
            return new Call(HOOKS.getOrDefault(method, List.of()), 0, thisObject, original).proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static final class Call implements Chain {
        private final List<Hooker> hookers;
        private final int index;
        private final Object thisObject;
        private final Callable<?> original;

        Call(List<Hooker> hookers, int index, Object thisObject, Callable<?> original) {
            this.hookers = hookers;
            this.index = index;
            this.thisObject = thisObject;
            this.original = original;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object proceed() throws Throwable {
            if (index == hookers.size()) return original.call();
            return hookers.get(index).intercept(new Call(hookers, index + 1, thisObject, original));
        }
    }
}
