/*
 * Robolectric tests of the sidebar panel. Each test gets a FloatService from SidebarHost.start(),
 * opens the all-apps or top-5 popup, and reads the rows of the shown page through the SidebarHost
 * helpers. A second start() in the same test checks that pins and the theme switch outlast it.
 * Broadcasts are followed by idling the main looper so their work has run before the checks.
 */
package moe.zenlavan.betterzuxsidebar;

import static moe.zenlavan.betterzuxsidebar.SidebarHost.find;
import static moe.zenlavan.betterzuxsidebar.SidebarHost.labels;
import static moe.zenlavan.betterzuxsidebar.SidebarHost.page;
import static moe.zenlavan.betterzuxsidebar.SidebarHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import com.zui.freeform.sidebar.FloatService;

import java.util.List;

import moe.zenlavan.betterzuxsidebar.Ui.LauncherIconLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search, pins, theme and package changes, on the panel in the popup. */
@RunWith(RobolectricTestRunner.class)
public class SidebarPanelTest {

    /**
     * The empty query expects all three apps back, ordered ignoring case: B, c, N. A
     * case-sensitive sort would put "camera" after "Notes".
     */
    @Test
    public void searchFiltersByLabelIgnoringCase() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        EditText search = find(page(sidebar), EditText.class);
        search.setText("CAM");
        assertEquals(List.of("camera"), labels(page(sidebar)));
        search.setText("zzz");
        assertEquals(List.of(), labels(page(sidebar)));
        search.setText("");
        assertEquals(List.of("Browser", "camera", "Notes"), labels(page(sidebar)));
    }

    @Test
    public void pinsKeepTheirOrderAcrossProcessesAndLongPressUnpins() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        // A long-press on an all-apps row pins the app. Notes is pinned first, so the top-5 popup
        // expects Notes ahead of Browser even though that is not alphabetical order.
        row(page(sidebar), "Notes").performLongClick();
        row(page(sidebar), "Browser").performLongClick();
        sidebar = SidebarHost.start();
        sidebar.showTop5PopupWindow();
        assertEquals(List.of("Notes", "Browser"), labels(page(sidebar)));
        // In the top-5 popup a long-press unpins the app, and the row leaves the list at once.
        row(page(sidebar), "Notes").performLongClick();
        assertEquals(List.of("Browser"), labels(page(sidebar)));
        sidebar.showAllAppWindow();
        // Browser is already pinned, so a long-press here on the all-apps page removes its pin and
        // leaves no pins.
        row(page(sidebar), "Browser").performLongClick();
        sidebar.showTop5PopupWindow();
        // With no pins left, the top-5 popup is expected to hold the search field, as the all-apps
        // page does.
        assertTrue(find(page(sidebar), EditText.class) != null);
    }

    @Test
    public void backgroundFollowsNightModeUntilTheSwitchIsTurnedOff() throws Exception {
        RuntimeEnvironment.setQualifiers("+night");
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        // Under the night qualifier, while the panel follows the system, the first colour is
        // expected; the second is expected once the switch is off, although the qualifier is still
        // night.
        assertEquals(0xFF202124, background(sidebar));
        find(page(sidebar), Switch.class).performClick();
        assertEquals(0xFFF5F5F5, background(sidebar));
        assertTrue(LauncherIconLoader.diagnostics().contains("follow_system=false"));
        sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        // After the restart the switch stays off and the day colours stay, including black search
        // text.
        assertFalse(find(page(sidebar), Switch.class).isChecked());
        assertEquals(0xFFF5F5F5, background(sidebar));
        assertEquals(Color.BLACK, find(page(sidebar), EditText.class).getCurrentTextColor());
    }

    @Test
    public void packageChangesClearIconsDropPinsOfRemovedAppsAndReload() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        row(page(sidebar), "Notes").performLongClick();
        SidebarHost.installApp("com.example.maps", "Maps", Color.GREEN);
        sidebar.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.maps"));
        // Broadcast receivers run on the main looper here, so without idling it the labels would
        // be read before the reload.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Browser", "camera", "Maps", "Notes"), labels(page(sidebar)));
        // The diagnostics are expected to report cache generation 2 after this one package
        // broadcast.
        assertTrue(LauncherIconLoader.diagnostics().contains("cache_generation=2"));

        Intent updated = packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        // REMOVED with EXTRA_REPLACING set is an update, not a removal, so the pin on Notes must
        // survive.
        sidebar.sendBroadcast(updated.putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        sidebar.showTop5PopupWindow();
        assertEquals(List.of("Notes"), labels(page(sidebar)));

        // The package is deleted before the broadcast so that the reload no longer finds it. Its
        // pin is then dropped, and the top-5 popup falls back to the full list of the three
        // remaining apps.
        shadowOf(sidebar.getPackageManager()).deletePackage("com.example.notes");
        sidebar.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes"));
        shadowOf(Looper.getMainLooper()).idle();
        sidebar.showTop5PopupWindow();
        assertEquals(List.of("Browser", "camera", "Maps"), labels(page(sidebar)));
    }

    private static Intent packageIntent(String action, String packageName) {
        // Uses the package scheme with the name as its scheme-specific part, the form of the
        // system's package broadcasts.
        return new Intent(action, Uri.fromParts("package", packageName, null));
    }

    private static int background(FloatService sidebar) {
        // Reads the popup opened last. The cast fails if the panel's background is anything but a
        // ColorDrawable.
        return ((ColorDrawable) sidebar.popupWindow.getContentView().getBackground()).getColor();
    }
}
