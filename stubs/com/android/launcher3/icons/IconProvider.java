/* Stand-in for the launcher's IconProvider: where the launcher takes an activity's icon from. */
package com.android.launcher3.icons;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class IconProvider {
    private final Context mContext;

    public IconProvider(Context context) {
        mContext = context;
    }

    /** The activity's icon at the given density; the app's icon when neither names one. */
    public Drawable getZuiIcon(ActivityInfo info, int iconDpi) {
        PackageManager pm = mContext.getPackageManager();
        int res = info.getIconResource();
        if (res != 0) {
            try {
                return pm.getResourcesForApplication(info.applicationInfo)
                        .getDrawableForDensity(res, iconDpi, null);
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {
                // The app's icon below.
            }
        }
        return pm.getApplicationIcon(info.applicationInfo);
    }
}
