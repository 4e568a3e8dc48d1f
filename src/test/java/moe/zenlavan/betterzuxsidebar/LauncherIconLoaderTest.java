/*
 * Checks how LauncherIconLoader draws the panel's icons, using SidebarHost to build a sidebar
 * process under Robolectric. With the launcher installed, icons come through the launcher's icon
 * classes. Without it they are plain app icons, and an unknown package gets none. With the system
 * setting icon_themed_enable on and theme-following on, icons come through the mono theme
 * controller. The tests also check that get returns the cached bitmap and that clear rebuilds the
 * factory only after the themed setting has changed.
 */
package moe.zenlavan.betterzuxsidebar;

import static moe.zenlavan.betterzuxsidebar.SidebarHost.page;
import static moe.zenlavan.betterzuxsidebar.SidebarHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.launcher3.icons.mono.MonoIconThemeController;
import com.zui.freeform.sidebar.FloatService;

import moe.zenlavan.betterzuxsidebar.Ui.LauncherIconLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Icons drawn through the launcher's classes, and themed icons. */
@RunWith(RobolectricTestRunner.class)
public class LauncherIconLoaderTest {
    /**
     * Matches the package + ".Main" activity that SidebarHost.installApp registers.
     */
    private static final String NOTES = "com.example.notes";
    private static final String NOTES_MAIN = "com.example.notes.Main";

    @Test
    public void panelIconsAreDrawnThroughTheLauncherFactory() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        Bitmap icon = shownIcon(sidebar, "Notes");
        assertEquals(Color.YELLOW, center(icon));
        // A launcher-drawn icon is transparent at this corner, while the plain icon in the next
        // test is yellow there, which tells the two paths apart.
        assertEquals(Color.TRANSPARENT, icon.getPixel(6, 6));
        // assertSame shows the row's bitmap is the one the loader returns from its cache.
        assertSame(icon, LauncherIconLoader.get(sidebar, NOTES, NOTES_MAIN));
    }

    @Test
    public void withoutTheLauncherIconsArePlainAndUnknownPackagesHaveNone() throws Exception {
        SidebarHost.newProcess();
        SidebarHost.installApp(NOTES, "Notes", Color.YELLOW);
        Context context = RuntimeEnvironment.getApplication();
        // Only Notes is installed here, not the launcher, and init is expected to return false.
        assertFalse(LauncherIconLoader.init(context, 48));
        Bitmap icon = LauncherIconLoader.get(context, NOTES, NOTES_MAIN);
        assertEquals(Color.YELLOW, icon.getPixel(6, 6));
        // An unknown package with a null class name yields null instead of a bitmap.
        assertNull(LauncherIconLoader.get(context, "com.example.missing", null));
    }

    @Test
    public void systemThemedIconsAreDrawnThroughTheLauncherThemeController() throws Exception {
        // Set before start, so the themed setting is already on when the panel is built.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "icon_themed_enable", 1);
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        assertEquals(MonoIconThemeController.FOREGROUND, center(shownIcon(sidebar, "Notes")));
        assertNotNull(LauncherIconLoader.getIfSystemThemed(sidebar, NOTES, NOTES_MAIN));
        // With following off, getIfSystemThemed gives null and get falls back to the app's own
        // yellow.
        LauncherIconLoader.setFollowSystemTheme(false);
        assertNull(LauncherIconLoader.getIfSystemThemed(sidebar, NOTES, NOTES_MAIN));
        assertEquals(Color.YELLOW, center(LauncherIconLoader.get(sidebar, NOTES, NOTES_MAIN)));
    }

    @Test
    public void clearRebuildsTheFactoryOnlyWhenTheThemeChanged() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        // diagnostics is matched as text. The reported generation must stay the same when clear
        // runs without a theme change.
        assertTrue(LauncherIconLoader.diagnostics().contains("factory_generation=2"));
        LauncherIconLoader.clear(sidebar);
        assertTrue(LauncherIconLoader.diagnostics().contains("factory_generation=2"));
        Settings.System.putInt(sidebar.getContentResolver(), "icon_themed_enable", 1);
        LauncherIconLoader.clear(sidebar);
        // After the themed setting changes, clear must move both generations and turn themed mode
        // on, so get then returns a mono-themed icon.
        assertTrue(LauncherIconLoader.diagnostics().contains("factory_generation=4, cache_generation=4, themed_enabled=true"));
        assertEquals(MonoIconThemeController.FOREGROUND, center(LauncherIconLoader.get(sidebar, NOTES, NOTES_MAIN)));
    }

    private static Bitmap shownIcon(FloatService sidebar, String label) {
        ImageView icon = (ImageView) ((ViewGroup) row(page(sidebar), label)).getChildAt(0);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    private static int center(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
