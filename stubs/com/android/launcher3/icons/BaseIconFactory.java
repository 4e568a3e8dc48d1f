/*
 * Stand-in for the launcher's BaseIconFactory: draws icons as bitmaps of its size inside the
 * launcher's shape (a circle), and their themed form when a theme controller is set.
 */
package com.android.launcher3.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public class BaseIconFactory {
    private final Context mContext;
    private final int mIconBitmapSize;
    private IconThemeController mThemeController;

    public static class IconOptions {
    }

    public BaseIconFactory(Context context, int fillResIconDpi, int iconBitmapSize) {
        mContext = context;
        mIconBitmapSize = iconBitmapSize;
    }

    public int getIconBitmapSize() {
        return mIconBitmapSize;
    }

    public Path getShapePath(AdaptiveIconDrawable drawable, Rect iconBounds) {
        Path path = new Path();
        path.addOval(new RectF(iconBounds), Path.Direction.CW);
        return path;
    }

    /** An adaptive icon as it is; any other icon inset on a white background. */
    public Drawable normalizeAndWrapToAdaptiveIcon(Drawable icon, float[] outScale) {
        outScale[0] = 1f;
        if (icon instanceof AdaptiveIconDrawable) return icon;
        return new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE),
                new InsetDrawable(icon, AdaptiveIconDrawable.getExtraInsetFraction()));
    }

    public Bitmap createIconBitmap(Drawable icon, float scale) {
        return createIconBitmap(icon, scale, 0);
    }

    /** Draws the icon scaled about the centre and clipped to the shape; 0 is the only mode. */
    public Bitmap createIconBitmap(Drawable icon, float scale, int bitmapGenerationMode) {
        Bitmap bitmap = Bitmap.createBitmap(mIconBitmapSize, mIconBitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int inset = Math.round(mIconBitmapSize * (1 - scale) / 2);
        Rect bounds = new Rect(inset, inset, mIconBitmapSize - inset, mIconBitmapSize - inset);
        canvas.clipPath(getShapePath(null, bounds));
        icon.setBounds(bounds);
        icon.draw(canvas);
        return bitmap;
    }

    public BitmapInfo createBadgedIconBitmapZui(Drawable icon, IconOptions options) {
        Bitmap themed = null;
        if (mThemeController != null) {
            AdaptiveIconDrawable themedIcon = mThemeController.createThemedAdaptiveIcon(mContext,
                    (AdaptiveIconDrawable) normalizeAndWrapToAdaptiveIcon(icon, new float[1]), null);
            if (themedIcon != null) themed = createIconBitmap(themedIcon, 1f);
        }
        return new BitmapInfo(createIconBitmap(icon, 1f), themed);
    }
}
