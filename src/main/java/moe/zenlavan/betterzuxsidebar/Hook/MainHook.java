/*
 * Hooks the vendor sidebar's two popup-showing methods in the sidebar's own process. After either
 * method runs, a SidebarPanel page is swapped into the popup's content view. One panel instance
 * and the last seen service object live in static fields. These fields are shared by the
 * page-attach path, the panel's host callbacks and a hook on PopupWindow.dismiss. Service fields
 * and methods are reached by reflection, so most failures are logged instead of thrown. Hooks are
 * installed once, on the first package-ready callback for the target package; for SystemUI the
 * callback only logs.
 */
package moe.zenlavan.betterzuxsidebar.Hook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import moe.zenlavan.betterzuxsidebar.Ui.SidebarPanel;
import moe.zenlavan.betterzuxsidebar.Utils.LogHelper;

public class MainHook extends XposedModule {

    private static final String systemUiPackageName = "com.android.systemui";
    private static final String targetPackageName = "com.zui.freeform.sidebar";
    private static final String floatServiceClass = "com.zui.freeform.sidebar.FloatService";
    private static final String showTop5Method = "showTop5PopupWindow";
    private static final String showAllAppsMethod = "showAllAppWindow";
    private static final String popupWindowField = "popupWindow";

    /**
     * Set before any hook is installed, so a later callback skips installation even if the earlier
     * attempt threw partway.
     */
    private static volatile boolean sHooksDone = false;
    /**
     * Becomes true only after the dismiss hook was installed without an exception.
     */
    private static volatile boolean sDismissHookDone;

    /**
     * The service instance from the most recent attachPage call. The host callbacks,
     * transitionToAllApps and currentPopup all act on it, and it stays null until the first
     * attach.
     */
    private static volatile Object sFloatService;
    /**
     * Cached showAllAppWindow. Invoking it re-runs the vendor's all-apps path, which passes
     * through the hook below and attaches the all-apps page.
     */
    private static volatile Method sShowAllAppsMethod;
    /**
     * Built on the first attach with that service's context and class loader, then reused by every
     * later attach.
     */
    private static SidebarPanel sPanel;

    /**
     * Runnables posted here run on the main thread after the calling callback returns.
     */
    private static final android.os.Handler sMainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    private static String getSearchingMethodText() {
        String language = Locale.getDefault().getLanguage();
        // Any language code starting with "zh" gets the Chinese text; every other locale gets
        // English.
        return language.startsWith("zh") ? "正在查找方法..." : "Searching for methods...";
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        String packageName = param.getPackageName();
        String apkPath = param.getApplicationInfo().sourceDir;
        ClassLoader appCl = param.getClassLoader();
        android.util.Log.e("BetterZUXSidebar", "onPackageReady package=" + packageName + " first=" + param.isFirstPackage() + " loader=" + appCl);

        if (systemUiPackageName.equals(packageName)) {
            // Nothing is hooked in SystemUI; the native drag-and-drop handles the split preview.
            LogHelper.log(LogHelper.VerboseLevel.INFO,
                    "SystemUI scope ready; native drag-and-drop owns split preview");
            return;
        }

        if (!targetPackageName.equals(packageName)) {
            return;
        }

        if (sHooksDone) {
            return;
        }

        // Only the first package loaded into the process gets hooks.
        if (!param.isFirstPackage()) {
            return;
        }
        sHooksDone = true;

        // Tell the panel when the sidebar popup gets dismissed.
        installPopupDismissHook();

        LogHelper.log(LogHelper.VerboseLevel.INFO, "Package ready: ", packageName, " firstPackage: ", String.valueOf(param.isFirstPackage()));

        try {
            // Passing false loads the class without running its static initializers.
            Class<?> floatServiceCls = Class.forName(floatServiceClass, false, appCl);
            Method showAllApps = floatServiceCls.getDeclaredMethod(showAllAppsMethod);
            showAllApps.setAccessible(true);
            sShowAllAppsMethod = showAllApps;
            // Both methods get the same interceptor. The captured allAppsPage flag tells
            // attachPage which page to show.
            Method[] methods = new Method[]{
                    floatServiceCls.getDeclaredMethod(showTop5Method),
                    showAllApps
            };
            for (Method method : methods) {
                method.setAccessible(true);
                boolean allAppsPage = method == showAllApps;
                hook(method).intercept(chain -> {
                    // The original runs first, so the popup field and its content view exist
                    // before the page is swapped in. Attach errors are logged, and the original
                    // result is returned unchanged.
                    Object result = chain.proceed();
                    try {
                        attachPage(chain.getThisObject(), allAppsPage);
                    } catch (Throwable t) {
                        LogHelper.log(LogHelper.VerboseLevel.ERROR, "attach page failed: ", String.valueOf(t));
                    }
                    return result;
                });
                LogHelper.log(LogHelper.VerboseLevel.INFO, "Hooked ", floatServiceClass, "#", method.getName());
            }
        } catch (Throwable t) {
            // Both methods are resolved before the loop, so if either is missing, neither gets
            // hooked. sShowAllAppsMethod may already be set in that case.
            LogHelper.log(LogHelper.VerboseLevel.ERROR, "Hook FloatService methods failed: ", String.valueOf(t));
        }
    }

    private static void attachPage(Object floatService, boolean allAppsPage) throws Exception {
        android.util.Log.e("BetterZUXSidebar", "ATTACH_PAGE_DIRECT allApps=" + allAppsPage + " pid=" + android.os.Process.myPid() + " process=" + android.app.Application.getProcessName());
        // Recorded before the popup checks, so the service is remembered even when no page can be
        // attached.
        sFloatService = floatService;
        PopupWindow popupWindow = getPopupWindow(floatService);
        if (popupWindow == null) {
            return;
        }
        View contentView = popupWindow.getContentView();
        if (!(contentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup popupContent = (ViewGroup) contentView;

        if (sPanel == null) {
            // Assumes the service object is a Context.
            sPanel = new SidebarPanel((android.content.Context) floatService,
                    floatService.getClass().getClassLoader(),
                    new SidebarPanel.Host() {
                        @Override
                        public void switchToAllApps(boolean delayed) {
                            transitionToAllApps(delayed);
                        }

                        @Override
                        public void launch(Object appInfo) {
                            launchApp(sFloatService, appInfo);
                        }

                        @Override
                        public void refreshPopupBackground() {
                            try {
                                PopupWindow pw = getPopupWindow(sFloatService);
                                if (pw != null && pw.getContentView() != null) {
                                    pw.getContentView().setBackground(sPanel.panelBackgroundForHost());
                                }
                            } catch (Throwable t) {
                                LogHelper.log(LogHelper.VerboseLevel.WARNING,
                                        "refresh popup background failed: ", String.valueOf(t));
                            }
                        }
                    });
        }

        // For example, a top-5 call still shows the all-apps page when the panel asks to open all
        // apps directly.
        boolean shouldOpenAllApps = allAppsPage || sPanel.shouldOpenAllAppsDirectly();

        // Keep the popup background aligned with the panel's current theme.
        popupContent.setBackground(sPanel.panelBackgroundForHost());

        View page = shouldOpenAllApps ? sPanel.getAllAppsPage() : sPanel.getPinnedPage();
        // Rebuilds the content only when it is not exactly the one wanted page, so repeated
        // attaches of the same page leave the view tree alone.
        if (popupContent.getChildCount() != 1 || popupContent.getChildAt(0) != page) {
            popupContent.removeAllViews();
            // A view that still has a parent cannot be added to another ViewGroup, so it is
            // detached from its old parent first.
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            popupContent.addView(page);
            try {
                // Looked up on the content view's runtime class. If the method is missing, the
                // failure is logged and the page stays added.
                Method m = popupContent.getClass().getMethod("addNotInterceptView", View.class);
                m.invoke(popupContent, page);
            } catch (Throwable t) {
                LogHelper.log(LogHelper.VerboseLevel.WARNING, "addNotInterceptView failed: ", String.valueOf(t));
            }
        }

        // The shown page is reloaded on every attach.
        if (shouldOpenAllApps) {
            sPanel.reloadAllApps();
        } else {
            sPanel.reload();
        }
        // Focus is requested after the reload, and only for the all-apps page.
        if (shouldOpenAllApps) {
            sPanel.focusSearchField();
        }
        sPanel.onVendorPageAttached();
    }

    /**
     * Switches the sidebar popup to the all-apps page.
     *
     * @param delayed when true, the switch is posted with a 400ms delay;
     *        otherwise it is posted right away.
     */
    private static void transitionToAllApps(boolean delayed) {
        // Does nothing before the first attach, or when showAllAppWindow could not be resolved.
        if (sFloatService == null || sShowAllAppsMethod == null) return;
        Runnable toggle = () -> {
            // Removes the service's posted mRemovePopupWindows runnable from its mHandler, so that
            // pending removal does not close the popup during the switch. Any reflection failure
            // is swallowed.
            cancelPendingAutoDismiss(sFloatService);
            try {
                sShowAllAppsMethod.invoke(sFloatService);
            } catch (Throwable t) {
                LogHelper.log(LogHelper.VerboseLevel.ERROR, "switch to all apps failed: ", String.valueOf(t));
            }
        };
        if (delayed) {
            // 400 ms delay.
            sMainHandler.postDelayed(toggle, 400);
        } else {
            sMainHandler.post(toggle);
        }
    }

    private static void cancelPendingAutoDismiss(Object floatService) {
        try {
            Field handlerField = floatService.getClass().getDeclaredField("mHandler");
            Field removeField = floatService.getClass().getDeclaredField("mRemovePopupWindows");
            handlerField.setAccessible(true);
            removeField.setAccessible(true);
            Object h = handlerField.get(floatService);
            Object r = removeField.get(floatService);
            if (h instanceof android.os.Handler && r instanceof Runnable) {
                ((android.os.Handler) h).removeCallbacks((Runnable) r);
            }
        } catch (Throwable ignored) {
        }
    }

    // Hooks PopupWindow.dismiss() so the panel is notified when the sidebar's
    // own popup is dismissed.
    private void installPopupDismissHook() {
        try {
            if (sDismissHookDone) return;
            Method dismiss = PopupWindow.class.getDeclaredMethod("dismiss");
            dismiss.setAccessible(true);
            // This hook sees every PopupWindow in the process, so only the sidebar's current popup
            // triggers the panel. The panel is told before the original dismiss runs.
            hook(dismiss).intercept(chain -> {
                if (sPanel != null && chain.getThisObject() == currentPopup()) {
                    sPanel.onAllAppsPageHidden();
                }
                return chain.proceed();
            });
            sDismissHookDone = true;
        } catch (Throwable t) {
            LogHelper.log(LogHelper.VerboseLevel.WARNING, "install dismiss hook failed: ", String.valueOf(t));
        }
    }

    /**
     * Returns null when no service has attached yet or when the field read fails.
     */
    private static PopupWindow currentPopup() {
        try {
            return sFloatService != null ? getPopupWindow(sFloatService) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static PopupWindow getPopupWindow(Object floatService) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not on a superclass.
        Field field = floatService.getClass().getDeclaredField(popupWindowField);
        field.setAccessible(true);
        return (PopupWindow) field.get(floatService);
    }

    private static void launchApp(Object floatService, Object appInfo) {
        if (floatService == null || appInfo == null) {
            return;
        }
        try {
            Method m = null;
            // Takes the first one-argument startActivity whose parameter type accepts appInfo.
            // Declared-method order is not fixed, so if several overloads match, which one is
            // chosen is not fixed either.
            for (Method candidate : floatService.getClass().getDeclaredMethods()) {
                if ("startActivity".equals(candidate.getName())
                        && candidate.getParameterCount() == 1
                        && candidate.getParameterTypes()[0].isInstance(appInfo)) {
                    m = candidate;
                    break;
                }
            }
            if (m == null) {
                throw new NoSuchMethodException("FloatService.startActivity(AppInfo) not found");
            }
            m.setAccessible(true);
            m.invoke(floatService, appInfo);
        } catch (Throwable t) {
            LogHelper.log(LogHelper.VerboseLevel.ERROR, "launch app failed: ", String.valueOf(t));
        }
        // Runs even when the launch failed. The dismiss call goes through the dismiss hook, which
        // notifies the panel.
        try {
            // Close the popup after launching the app.
            PopupWindow popupWindow = getPopupWindow(floatService);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (Throwable t) {
            LogHelper.log(LogHelper.VerboseLevel.WARNING, "dismiss popup failed: ", String.valueOf(t));
        }
    }

}
