/*
 * Builds the device and process that the module runs in under Robolectric. It installs a launcher
 * package and three apps with launcher activities and adaptive icons, creates the module class
 * named in META-INF/xposed/java_init.list, and reports each package in scope.list as ready before
 * starting FloatService. newProcess resets static state, so each test behaves like a fresh
 * process. The view helpers walk a page recursively to read labels, find rows by label, and find
 * views by type.
 */
package moe.zenlavan.betterzuxsidebar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zui.freeform.sidebar.FloatService;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import moe.zenlavan.betterzuxsidebar.Hook.MainHook;
import moe.zenlavan.betterzuxsidebar.Ui.LauncherIconLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does the host's part: the device with the launcher and three apps, the framework that loads the
 * module in the sidebar app, and the sidebar app itself. Each start is a new sidebar process.
 */
public final class SidebarHost {
    public static final String SIDEBAR = "com.zui.freeform.sidebar";
    public static final String LAUNCHER = "com.zui.launcher";
    /** Package, label and icon colour of the apps on the device. */
    public static final Object[][] APPS = {
            {"com.example.notes", "Notes", Color.YELLOW},
            {"com.example.browser", "Browser", Color.BLUE},
            {"com.example.camera", "camera", Color.RED},
    };

    private SidebarHost() {}

    /**
     * A new process with the device's apps installed; the module, named in java_init.list, is
     * told that each package of scope.list is ready, the sidebar app being the process's first.
     */
    public static FloatService start() throws Exception {
        // Runs first, so hooks and caches left by an earlier test do not carry over.
        newProcess();
        installPackage(LAUNCHER);
        // Apps are installed before the module loads, so the panel's first query already sees
        // them.
        for (Object[] app : APPS) installApp((String) app[0], (String) app[1], (Integer) app[2]);
        XposedModule module = loadModule();
        // Each listed package is reported ready with isFirstPackage true.
        for (String packageName : read("scope.list")) {
            module.onPackageReady(ready(packageName, SidebarHost.class.getClassLoader(), true));
        }
        // The service is set up only after the hooks are installed, so its lifecycle runs hooked.
        return Robolectric.setupService(FloatService.class);
    }

    /** Clears what a process keeps: the module's static state and the framework's hooks. */
    public static void newProcess() throws Exception {
        // Static maps are emptied in place, which reaches final ones too. Other non-final statics
        // are set to false, 0, 0L or null by type, and final non-map statics are left as they are.
        for (Class<?> c : new Class<?>[] {MainHook.class, LauncherIconLoader.class, XposedModule.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    Class<?> type = field.getType();
                    field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : null);
                }
            }
        }
        // Restores the default that SidebarPanel also uses when no preference is saved.
        LauncherIconLoader.setFollowSystemTheme(true);
    }

    public static XposedModule loadModule() throws Exception {
        // The first non-blank line of java_init.list names the module class, which needs a public
        // no-argument constructor.
        return (XposedModule) Class.forName(read("java_init.list").get(0)).getConstructor().newInstance();
    }

    private static List<String> read(String name) throws Exception {
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                SidebarHost.class.getResourceAsStream("/META-INF/xposed/" + name), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            // Lines are trimmed and blank ones dropped, so stray whitespace in a list file is
            // ignored.
            for (String line; (line = list.readLine()) != null; ) if (!line.isBlank()) lines.add(line.trim());
            return lines;
        }
    }

    public static XposedModuleInterface.PackageReadyParam ready(String packageName, ClassLoader loader,
                                                                boolean first) {
        // Every package reports the test application's ApplicationInfo; only the name, loader and
        // first-package flag differ.
        return new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return RuntimeEnvironment.getApplication().getApplicationInfo();
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }

            @Override
            public boolean isFirstPackage() {
                return first;
            }
        };
    }

    public static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages().installPackage(info);
    }

    /** An app with a launcher activity and an adaptive icon of one colour with a white monochrome layer. */
    public static void installApp(String packageName, String label, int color) {
        installPackage(packageName);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The label is set as nonLocalizedLabel, which is what loadLabel returns for the panel's
        // rows.
        packages().addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        packages().addIntentFilterForActivity(main, launcher);
        // The icon is set on the application, not on the activity.
        packages().setApplicationIcon(packageName, new AdaptiveIconDrawable(new ColorDrawable(color),
                new ColorDrawable(color), new ColorDrawable(Color.WHITE)));
    }

    /** The page that the sidebar's popup holds. */
    public static ViewGroup page(FloatService service) {
        // Tests rely on the panel page being the first child of the popup content.
        return (ViewGroup) ((ViewGroup) service.popupWindow.getContentView()).getChildAt(0);
    }

    /** The app labels a page lists, top to bottom. */
    public static List<String> labels(View view) {
        List<String> labels = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) labels.addAll(labels(group.getChildAt(i)));
        } else if (view.getClass() == TextView.class) {
            labels.add(((TextView) view).getText().toString());
        }
        return labels;
    }

    /** The row of the app with this label, or null. */
    public static View row(View view, String label) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View row = row(group.getChildAt(i), label);
                if (row != null) return row;
            }
        } else if (view.getClass() == TextView.class && label.equals(((TextView) view).getText().toString())) {
            // The label's parent is the row layout that carries the click and long-click
            // listeners.
            return (View) view.getParent();
        }
        return null;
    }

    /** The first view of this type on a page, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so the first match in depth-first order
        // is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ShadowPackageManager packages() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager());
    }
}
