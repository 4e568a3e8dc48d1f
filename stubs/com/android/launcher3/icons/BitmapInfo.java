/* Stand-in for the launcher's BitmapInfo: an icon drawn by BaseIconFactory, and its themed form. */
package com.android.launcher3.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapInfo {
    public static final int FLAG_THEMED = 1;

    public final Bitmap icon;
    private final Bitmap themedBitmap;

    public BitmapInfo(Bitmap icon, Bitmap themedBitmap) {
        this.icon = icon;
        this.themedBitmap = themedBitmap;
    }

    /** The icon drawn in the launcher's theme, or null when the factory made none. */
    public Bitmap getThemedBitmap() {
        return themedBitmap;
    }

    public Drawable newIcon(Context context, int creationFlags) {
        boolean themed = (creationFlags & FLAG_THEMED) != 0 && themedBitmap != null;
        return new BitmapDrawable(context.getResources(), themed ? themedBitmap : icon);
    }
}
