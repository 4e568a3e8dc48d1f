/* Stand-in for the launcher's MonochromeIconFactory: a grey copy of an icon inside a shape. */
package com.android.launcher3.icons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class MonochromeIconFactory {
    private final int mBitmapSize;

    public MonochromeIconFactory(int iconBitmapSize) {
        mBitmapSize = iconBitmapSize;
    }

    public Drawable wrap(AdaptiveIconDrawable icon, Path shape, Float scale) {
        Bitmap bitmap = Bitmap.createBitmap(mBitmapSize, mBitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipPath(shape);
        canvas.scale(scale, scale, mBitmapSize / 2f, mBitmapSize / 2f);
        Drawable grey = icon.getConstantState().newDrawable().mutate();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        grey.setColorFilter(new ColorMatrixColorFilter(matrix));
        grey.setBounds(0, 0, mBitmapSize, mBitmapSize);
        grey.draw(canvas);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }
}
