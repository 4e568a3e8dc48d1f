/*
 * Builds the panel's two pages in code: a list of pinned apps and a searchable list of every
 * launcher activity, each row showing an icon from LauncherIconLoader beside a label. Pins are
 * package/class keys, kept in memory and mirrored to SharedPreferences. A pin change, a package
 * broadcast or a theme switch rebuilds the lists by querying the package manager again. The host
 * takes the pages and reports attach and hide, and package broadcasts rebuild views only between
 * those two calls. A tap builds the sidebar app's own AppInfo by reflection and hands it to the
 * host, while a long press toggles the pin.
 */
package moe.zenlavan.betterzuxsidebar.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import moe.zenlavan.betterzuxsidebar.Utils.LogHelper;

/**
 * The module's own panel inside the sidebar popup: a page of pinned apps and a searchable
 * all-apps page. It runs in the sidebar app's process with that app's context, so its views are
 * built in code and it uses none of the module's resources.
 */
public final class SidebarPanel {

    /** What the panel asks of the sidebar app that shows it. */
    public interface Host {
        /**
         * Called with false by the All apps button, and with true when the last pin is removed on
         * the pinned page.
         */
        void switchToAllApps(boolean delayed);

        /**
         * Receives an object of the sidebar app's AppInfo class, built through reflection in
         * launch.
         */
        void launch(Object appInfo);

        /**
         * Called after the follow-theme switch flips, because panelBackgroundForHost then yields
         * another colour.
         */
        void refreshPopupBackground();
    }

    /**
     * Resolved through the sidebar app's class loader, not the module's, and built with its
     * (String, String) constructor from package and activity class names.
     */
    private static final String APP_INFO_CLASS = "com.zui.freeform.sidebar.AppInfo";
    private static final String PREFS_NAME = "better_zux_sidebar";
    /** Pinned components, flattened and joined by newlines, in pin order. */
    private static final String KEY_PINNED = "pinned_apps";
    /**
     * Read with a default of true, so following the system theme is on until the user turns it
     * off.
     */
    private static final String KEY_FOLLOW_SYSTEM_THEME = "follow_system_theme";
    /**
     * Converted to pixels once in the constructor. For example, at density 2.75 icons are 132 px
     * and row padding is 132 / 6 = 22 px.
     */
    private static final int ICON_SIZE_DP = 48;
    private static final int LIGHT_BACKGROUND = 0xFFF5F5F5;
    private static final int DARK_BACKGROUND = 0xFF202124;

    private final Context context;
    private final ClassLoader classLoader;
    private final Host host;
    private final SharedPreferences prefs;
    private final int iconSizePx;
    /**
     * Ordered pin keys in the same package/class form as App.key. savePinned writes the list back
     * after every change.
     */
    private final List<String> pinned = new ArrayList<>();
    private final LinearLayout pinnedPage;
    private final LinearLayout pinnedList;
    private final LinearLayout allAppsPage;
    private final LinearLayout allAppsList;
    private final EditText searchField;
    private final Switch followSystemTheme;
    /**
     * True from onVendorPageAttached until onAllAppsPageHidden.
     */
    private boolean showing;

    /**
     * Loads the pins and the theme flag and sets up LauncherIconLoader before any view is built,
     * so the loader is ready before a row asks it for a bitmap.
     */
    public SidebarPanel(Context context, ClassLoader classLoader, Host host) {
        this.context = context;
        this.classLoader = classLoader;
        this.host = host;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_PINNED, "");
        // Splitting an empty string would give one empty key, so an absent or empty value leaves
        // the list with no pins.
        if (!saved.isEmpty()) pinned.addAll(Arrays.asList(saved.split("\n")));
        boolean follow = prefs.getBoolean(KEY_FOLLOW_SYSTEM_THEME, true);
        LauncherIconLoader.setFollowSystemTheme(follow);
        iconSizePx = Math.round(ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        LauncherIconLoader.init(context, iconSizePx);

        pinnedList = vertical();
        Button allApps = new Button(context);
        allApps.setText(text("All apps", "全部应用"));
        allApps.setOnClickListener(v -> host.switchToAllApps(false));
        pinnedPage = vertical();
        pinnedPage.addView(scrolling(pinnedList));
        pinnedPage.addView(allApps);

        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint(text("Search apps", "搜索应用"));
        // Every edit re-queries the package manager and rebuilds the whole all-apps list. That
        // includes the clearing done in onAllAppsPageHidden.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reloadAllApps();
            }
        });
        followSystemTheme = new Switch(context);
        followSystemTheme.setText(text("Follow system theme", "跟随系统主题"));
        followSystemTheme.setChecked(follow);
        followSystemTheme.setOnCheckedChangeListener((button, checked) -> onFollowSystemThemeChanged(checked));
        allAppsList = vertical();
        allAppsPage = vertical();
        allAppsPage.addView(searchField);
        allAppsPage.addView(followSystemTheme);
        allAppsPage.addView(scrolling(allAppsList));
        // Colours depend on whether followSystemTheme is checked, so this runs only after the
        // switch exists and has its saved state.
        applyTextColors();

        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, and a filter without that scheme would
        // match none of them.
        packages.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onPackagesChanged(intent);
            }
        }, packages);
    }

    public View getPinnedPage() {
        return pinnedPage;
    }

    public View getAllAppsPage() {
        return allAppsPage;
    }

    public boolean shouldOpenAllAppsDirectly() {
        return pinned.isEmpty();
    }

    /** Rebuilds the pinned page, in pin order; pins without a launcher activity are not shown. */
    public void reload() {
        // Pins are matched against a map of the current launcher apps. A pin whose activity is
        // gone gets no row, but it stays in the saved list.
        Map<String, App> apps = new HashMap<>();
        for (App app : launcherApps()) apps.put(app.key, app);
        pinnedList.removeAllViews();
        for (String key : pinned) {
            App app = apps.get(key);
            // Rows here pass true, so that unpinning the last one can send the host to the
            // all-apps page.
            if (app != null) pinnedList.addView(row(app, true));
        }
    }

    /** Rebuilds the all-apps page: every launcher activity whose label holds the search text. */
    public void reloadAllApps() {
        // Both sides are lower-cased with the root locale, so "bro" matches "Browser" and an empty
        // query matches every label.
        String query = searchField.getText().toString().toLowerCase(Locale.ROOT);
        allAppsList.removeAllViews();
        for (App app : launcherApps()) {
            if (app.label.toLowerCase(Locale.ROOT).contains(query)) allAppsList.addView(row(app, false));
        }
    }

    public void focusSearchField() {
        searchField.requestFocus();
        inputMethods().showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
    }

    public Drawable panelBackgroundForHost() {
        return new ColorDrawable(isDark() ? DARK_BACKGROUND : LIGHT_BACKGROUND);
    }

    public void onVendorPageAttached() {
        showing = true;
        LogHelper.log(LogHelper.VerboseLevel.DEBUG, "panel attached: ", LauncherIconLoader.diagnostics());
    }

    public void onAllAppsPageHidden() {
        // setText fires the watcher, which rebuilds the list, so the field is cleared only when it
        // holds text.
        if (searchField.length() > 0) searchField.setText("");
        inputMethods().hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        showing = false;
    }

    private void onPackagesChanged(Intent intent) {
        // The loader is cleared on every package broadcast, before any rows are rebuilt below.
        LauncherIconLoader.clear(context);
        // Pins are dropped only on a real uninstall: a removal during an update has
        // EXTRA_REPLACING set and keeps them. For package:com.example.notes the prefix is
        // "com.example.notes/", and the slash keeps "com.example.notes2/..." from matching.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                && intent.getData() != null) {
            String prefix = intent.getData().getSchemeSpecificPart() + "/";
            if (pinned.removeIf(key -> key.startsWith(prefix))) savePinned();
        }
        if (showing) {
            reload();
            reloadAllApps();
        }
    }

    /**
     * The loader mode and the saved flag change first, then the text colours, then both lists so
     * rows get new icons and label colours. The host's background comes last, because it reads
     * isDark through panelBackgroundForHost.
     */
    private void onFollowSystemThemeChanged(boolean follow) {
        LauncherIconLoader.setFollowSystemTheme(follow);
        prefs.edit().putBoolean(KEY_FOLLOW_SYSTEM_THEME, follow).apply();
        applyTextColors();
        reload();
        reloadAllApps();
        host.refreshPopupBackground();
    }

    /** Pins an unpinned app at the end, or unpins a pinned one. */
    private void togglePin(App app, boolean onPinnedPage) {
        // List.remove returns whether the key was present, so one call both unpins and decides. A
        // new pin goes to the end.
        if (!pinned.remove(app.key)) pinned.add(app.key);
        savePinned();
        reload();
        // Only the pinned page passes true, so pinning or unpinning on the all-apps page never
        // switches pages.
        if (onPinnedPage && pinned.isEmpty()) host.switchToAllApps(true);
    }

    private void savePinned() {
        // Joined with the same newline the constructor splits on. No pins saves an empty string,
        // which loads back as no pins.
        prefs.edit().putString(KEY_PINNED, String.join("\n", pinned)).apply();
    }

    private void launch(App app) {
        try {
            // The class is looked up without being initialized. A failure is only logged, and
            // nothing is launched.
            Object appInfo = Class.forName(APP_INFO_CLASS, false, classLoader)
                    .getConstructor(String.class, String.class)
                    .newInstance(app.packageName, app.className);
            host.launch(appInfo);
        } catch (ReflectiveOperationException e) {
            LogHelper.log(LogHelper.VerboseLevel.ERROR, "build AppInfo failed: ", String.valueOf(e));
        }
    }

    /** Every launcher activity, sorted by label. */
    private List<App> launcherApps() {
        // Queried fresh on each call. compareToIgnoreCase puts "camera" between "Browser" and
        // "Notes", and the stable List.sort keeps equal labels in query order.
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<App> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            apps.add(new App(info.activityInfo, info.loadLabel(pm).toString()));
        }
        apps.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        return apps;
    }

    private View row(App app, boolean onPinnedPage) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = iconSizePx / 6;
        row.setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(context);
        Bitmap bitmap = LauncherIconLoader.get(context, app.packageName, app.className);
        // Without a bitmap the ImageView stays empty but keeps its icon-sized slot, so labels stay
        // aligned.
        if (bitmap != null) icon.setImageBitmap(bitmap);
        row.addView(icon, new LinearLayout.LayoutParams(iconSizePx, iconSizePx));
        TextView label = new TextView(context);
        label.setText(app.label);
        label.setTextColor(textColor());
        label.setPadding(padding, 0, 0, 0);
        row.addView(label);
        row.setOnClickListener(v -> launch(app));
        // Returning true marks the long press as handled.
        row.setOnLongClickListener(v -> {
            togglePin(app, onPinnedPage);
            return true;
        });
        return row;
    }

    /** Dark only while following the system theme and the system is in night mode. */
    private boolean isDark() {
        // Masks uiMode down to its night bits before comparing.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return followSystemTheme.isChecked() && night == Configuration.UI_MODE_NIGHT_YES;
    }

    private int textColor() {
        return isDark() ? Color.WHITE : Color.BLACK;
    }

    private void applyTextColors() {
        searchField.setTextColor(textColor());
        // The hint stays grey in both themes.
        searchField.setHintTextColor(Color.GRAY);
        followSystemTheme.setTextColor(textColor());
    }

    private InputMethodManager inputMethods() {
        return context.getSystemService(InputMethodManager.class);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private ScrollView scrolling(View content) {
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        return scroll;
    }

    /** Only the language is checked, as for MainHook's own text. */
    private static String text(String english, String chinese) {
        // Any Chinese locale, such as zh-CN or zh-TW, gets the Chinese text, because getLanguage
        // yields only "zh".
        return Locale.getDefault().getLanguage().startsWith("zh") ? chinese : english;
    }

    /**
     * key is package + "/" + activity class, for example com.example.notes/com.example.notes.Main.
     * It is the form saved in KEY_PINNED and matched when packages are removed.
     */
    private static final class App {
        final String packageName;
        final String className;
        final String label;
        final String key;

        App(ActivityInfo activity, String label) {
            packageName = activity.packageName;
            className = activity.name;
            this.label = label;
            key = packageName + "/" + className;
        }
    }
}
