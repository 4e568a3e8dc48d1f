/*
 * Stand-in for the libxposed API's XposedModuleInterface: the callback the framework calls when a
 * package of the module's scope is ready, and what it hands in.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {

    interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
