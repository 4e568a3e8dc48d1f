/*
 * Stand-in for the launcher's MonoIconThemeController: themes an icon that has a monochrome
 * layer by tinting that layer on a solid background.
 */
package com.android.launcher3.icons.mono;

import android.content.Context;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.android.launcher3.icons.BitmapInfo;
import com.android.launcher3.icons.IconThemeController;

public class MonoIconThemeController implements IconThemeController {
    public static final int BACKGROUND = 0xFF1F3A5F;
    public static final int FOREGROUND = 0xFFD6E4FF;

    @Override
    public AdaptiveIconDrawable createThemedAdaptiveIcon(
            Context context, AdaptiveIconDrawable icon, BitmapInfo info) {
        Drawable monochrome = icon.getMonochrome();
        if (monochrome == null) return null;
        monochrome = monochrome.getConstantState().newDrawable().mutate();
        monochrome.setTint(FOREGROUND);
        return new AdaptiveIconDrawable(new ColorDrawable(BACKGROUND), monochrome);
    }
}
