/* Stand-in for the launcher's IconThemeController: turns an icon into the launcher's theme. */
package com.android.launcher3.icons;

import android.content.Context;
import android.graphics.drawable.AdaptiveIconDrawable;

public interface IconThemeController {
    /** The themed icon, or null when this icon cannot be themed. */
    AdaptiveIconDrawable createThemedAdaptiveIcon(Context context, AdaptiveIconDrawable icon, BitmapInfo info);
}
