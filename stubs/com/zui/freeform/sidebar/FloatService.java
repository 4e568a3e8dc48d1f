/*
 * Stand-in for the vendor sidebar app's FloatService, only as much of the host as the module
 * hooks and calls. Its popups show on an overlay; the top-5 popup dismisses itself after a delay.
 * showTop5PopupWindow, showAllAppWindow and the popup's dismiss go through the hooks of the
 * libxposed stand-in, as the framework would hook them.
 */
package com.zui.freeform.sidebar;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public class FloatService extends Service {
    public static final long AUTO_DISMISS_MS = 3000;

    public PopupWindow popupWindow;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRemovePopupWindows = () -> {
        if (popupWindow != null) popupWindow.dismiss();
    };
    private View overlay;

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = new FrameLayout(this);
        getSystemService(WindowManager.class).addView(overlay, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void showTop5PopupWindow() {
        XposedModule.callThroughHooks(method(FloatService.class, "showTop5PopupWindow"), this, () -> {
            showPopup();
            mHandler.postDelayed(mRemovePopupWindows, AUTO_DISMISS_MS);
            return null;
        });
    }

    public void showAllAppWindow() {
        XposedModule.callThroughHooks(method(FloatService.class, "showAllAppWindow"), this, () -> {
            showPopup();
            return null;
        });
    }

    public void startActivity(AppInfo appInfo) {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(appInfo.packageName, appInfo.className)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void showPopup() {
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        popupWindow = new Popup(new PopupContentLayout(this));
        popupWindow.showAtLocation(overlay, Gravity.END | Gravity.CENTER_VERTICAL, 0, 0);
    }

    /** A popup whose dismiss() goes through the hooks. */
    public static class Popup extends PopupWindow {
        public Popup(View content) {
            super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void dismiss() {
            XposedModule.callThroughHooks(method(PopupWindow.class, "dismiss"), this, () -> {
                super.dismiss();
                return null;
            });
        }
    }

    private static Method method(Class<?> owner, String name) {
        try {
            return owner.getDeclaredMethod(name);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
