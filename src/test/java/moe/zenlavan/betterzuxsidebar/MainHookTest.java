/*
 * Drives the module end to end under Robolectric. SidebarHost loads the module as the framework
 * would and starts FloatService. Each test starts a fresh sidebar process, opens a popup and
 * inspects the page held as the content's first child. The label, row and find helpers read and
 * press the page's rows. Delays are driven by idling the main looper, and log output is read back
 * from ShadowLog under the module's tag.
 */
package moe.zenlavan.betterzuxsidebar;

import static moe.zenlavan.betterzuxsidebar.SidebarHost.find;
import static moe.zenlavan.betterzuxsidebar.SidebarHost.labels;
import static moe.zenlavan.betterzuxsidebar.SidebarHost.page;
import static moe.zenlavan.betterzuxsidebar.SidebarHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zui.freeform.sidebar.FloatService;
import com.zui.freeform.sidebar.PopupContentLayout;

import io.github.libxposed.api.XposedModule;

import java.time.Duration;
import java.util.List;

import moe.zenlavan.betterzuxsidebar.Hook.MainHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Loading, scope, the two pages in the sidebar's popups, switching and launching. */
@RunWith(RobolectricTestRunner.class)
public class MainHookTest {
    /**
     * The launcher labels in case-insensitive order, which is why lower-case "camera" sits between
     * "Browser" and "Notes".
     */
    private static final List<String> ALL = List.of("Browser", "camera", "Notes");

    @Test
    public void hostLoadsTheModuleAndItsPanelFillsTheSidebarPopup() throws Exception {
        assertTrue(SidebarHost.loadModule() instanceof MainHook);
        FloatService sidebar = SidebarHost.start();
        sidebar.showTop5PopupWindow();
        assertEquals(ALL, labels(page(sidebar)));
    }

    @Test
    public void onlyTheSidebarAsFirstPackageGetsHooksAndOnlyOnce() throws Exception {
        SidebarHost.newProcess();
        ClassLoader loader = getClass().getClassLoader();
        XposedModule module = SidebarHost.loadModule();
        // SystemUI, another app, and the sidebar when it is not the process's first package must
        // all leave the popup without a panel.
        module.onPackageReady(SidebarHost.ready("com.android.systemui", loader, true));
        module.onPackageReady(SidebarHost.ready("com.example.notes", loader, true));
        module.onPackageReady(SidebarHost.ready(SidebarHost.SIDEBAR, loader, false));
        FloatService sidebar = Robolectric.setupService(FloatService.class);
        sidebar.showTop5PopupWindow();
        assertEquals(0, ((ViewGroup) sidebar.popupWindow.getContentView()).getChildCount());
        // SystemUI's ready call is still logged even though it installs no sidebar hooks.
        assertTrue(logged("SystemUI scope ready"));

        // A second call on the same module and a call on a freshly loaded module must not hook
        // twice. The single log line ending in #showTop5PopupWindow proves it.
        module.onPackageReady(SidebarHost.ready(SidebarHost.SIDEBAR, loader, true));
        SidebarHost.loadModule().onPackageReady(SidebarHost.ready(SidebarHost.SIDEBAR, loader, true));
        sidebar.showTop5PopupWindow();
        assertEquals(1, ((ViewGroup) sidebar.popupWindow.getContentView()).getChildCount());
        assertEquals(1, ShadowLog.getLogsForTag("BetterZUXSidebar").stream()
                .filter(log -> log.msg.endsWith("#showTop5PopupWindow")).count());
    }

    @Test
    public void aSidebarWithoutFloatServiceIsOnlyLogged() throws Exception {
        SidebarHost.newProcess();
        SidebarHost.loadModule().onPackageReady(
                SidebarHost.ready(SidebarHost.SIDEBAR, new ClassLoader(null) {}, true));
        assertTrue(logged("Hook FloatService methods failed"));
    }

    @Test
    public void top5PopupHoldsThePinnedPageOnThePanelBackground() throws Exception {
        FloatService sidebar = startWithNotesPinned();
        View pinnedPage = page(sidebar);
        assertEquals(List.of("Notes"), labels(pinnedPage));
        PopupContentLayout content = (PopupContentLayout) sidebar.popupWindow.getContentView();
        assertTrue(content.getBackground() != null);
        // The pinned page must be listed in notInterceptViews.
        assertTrue(content.notInterceptViews.contains(pinnedPage));
        // Showing the popup again must reuse the same page object rather than build a new one.
        sidebar.showTop5PopupWindow();
        assertSame(pinnedPage, page(sidebar));
    }

    @Test
    public void allAppsPopupHoldsTheLoadedAllAppsPageWithSearchFocused() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        assertEquals(ALL, labels(page(sidebar)));
        assertTrue(find(page(sidebar), EditText.class).isFocused());
    }

    @Test
    public void allAppsButtonSwitchesAtOnceAndTheAutoDismissIsCancelled() throws Exception {
        FloatService sidebar = startWithNotesPinned();
        find(page(sidebar), Button.class).performClick();
        // Running posted work performs the switch. Then waiting the full auto-dismiss time must
        // leave the popup open.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ALL, labels(page(sidebar)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FloatService.AUTO_DISMISS_MS));
        assertTrue(sidebar.popupWindow.isShowing());
    }

    @Test
    public void unpinningTheLastPinSwitchesAfter400ms() throws Exception {
        FloatService sidebar = startWithNotesPinned();
        row(page(sidebar), "Notes").performLongClick();
        // At 399 ms the emptied pinned page is still shown. One more millisecond triggers the
        // delayed switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(List.of(), labels(page(sidebar)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ALL, labels(page(sidebar)));
    }

    @Test
    public void tappingAnAppLaunchesItAndClosesThePopup() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        EditText search = find(page(sidebar), EditText.class);
        // Filters the all-apps list before the tap.
        search.setText("bro");
        row(page(sidebar), "Browser").performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // flattenToShortString abbreviates the class to ".Main" because it lies in the app's own
        // package.
        assertEquals("com.example.browser/.Main", started.getComponent().flattenToShortString());
        assertFalse(sidebar.popupWindow.isShowing());
        // The search is cleared once the popup has closed.
        assertEquals("", search.getText().toString());
    }

    @Test
    public void dismissingAnotherPopupLeavesThePanelAlone() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        EditText search = find(page(sidebar), EditText.class);
        search.setText("bro");
        // Dismissing an unrelated Popup must not run the panel's hide handling, so the search text
        // survives.
        new FloatService.Popup(new FrameLayout(sidebar)).dismiss();
        assertEquals("bro", search.getText().toString());
        sidebar.popupWindow.dismiss();
        assertNotEquals("bro", search.getText().toString());
    }

    /** The sidebar showing its top-5 popup after Notes was pinned on the all-apps page. */
    private static FloatService startWithNotesPinned() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showAllAppWindow();
        row(page(sidebar), "Notes").performLongClick();
        sidebar.showTop5PopupWindow();
        return sidebar;
    }

    /**
     * Matches by substring against every message logged under the module's tag.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("BetterZUXSidebar").stream().anyMatch(log -> log.msg.contains(text));
    }
}
