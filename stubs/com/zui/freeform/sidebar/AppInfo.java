/* Stand-in for the vendor sidebar app's AppInfo: the app that FloatService.startActivity starts. */
package com.zui.freeform.sidebar;

public class AppInfo {
    public final String packageName;
    public final String className;

    public AppInfo(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }
}
