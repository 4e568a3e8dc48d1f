package moe.zenlavan.betterzuxsidebar;

import android.widget.EditText;

import com.zui.freeform.sidebar.FloatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host loads the module into the sidebar app, which shows its top-5 popup, then
 * its all-apps popup. A long press pins an app in between, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SidebarHostExample {

    @Test
    public void run() throws Exception {
        FloatService sidebar = SidebarHost.start();
        sidebar.showTop5PopupWindow();
        print("top-5 popup, nothing pinned", sidebar);
        SidebarHost.row(SidebarHost.page(sidebar), "Browser").performLongClick();
        System.out.println("long press on Browser: pinned");
        sidebar.showTop5PopupWindow();
        print("top-5 popup", sidebar);
        sidebar.showAllAppWindow();
        print("all-apps popup", sidebar);
    }

    private static void print(String popup, FloatService sidebar) {
        boolean allApps = SidebarHost.find(SidebarHost.page(sidebar), EditText.class) != null;
        System.out.println(popup + ": " + (allApps ? "all-apps page " : "pinned page ")
                + SidebarHost.labels(SidebarHost.page(sidebar)));
    }
}
