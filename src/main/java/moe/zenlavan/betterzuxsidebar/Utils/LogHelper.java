package moe.zenlavan.betterzuxsidebar.Utils;

import android.util.Log;

public final class LogHelper {

    private static final String TAG = "BetterZUXSidebar";

    public enum VerboseLevel {
        DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR);

        private final int priority;

        VerboseLevel(int priority) {
            this.priority = priority;
        }
    }

    private LogHelper() {}

    /** Joins the parts into one message and writes it under the module's tag. */
    public static void log(VerboseLevel level, String... parts) {
        Log.println(level.priority, TAG, String.join("", parts));
    }
}
