/*
 * Turns Drawables into ARGB_8888 bitmaps for the picker and compares bitmaps by pixel content
 * through Bitmap.sameAs. IconResizer reads the platform app-icon size once and draws either at
 * that square size, wrapping the result back into a BitmapDrawable, or at the drawable's own
 * intrinsic size.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DockPickerUtils {

    public static IconResizer makeResizer(Context context) {
        return new IconResizer(context);
    }

    public static boolean bitmapSameAs(Bitmap bitmap1, Bitmap bitmap2) {
        return bitmap1.sameAs(bitmap2);
    }

    /**
     * Draws icons at the platform's application icon size.
     */
    public static class IconResizer {
        private final Context mContext;
        private final int mIconSize;

        IconResizer(Context context) {
            mContext = context;
            // getDimension gives pixels at the current density, and the cast truncates, so 72.5
            // becomes 72.
            mIconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        }

        public Drawable createIconThumbnail(Drawable icon) {
            if (icon == null) {
                return null;
            }
            // Null gives null. Any other icon is stretched to a square of mIconSize, so a wide
            // icon loses its aspect ratio.
            return new BitmapDrawable(mContext.getResources(), draw(icon, mIconSize, mIconSize));
        }

        public Bitmap drawableToBitmap(Drawable drawable) {
            if (drawable == null) {
                return null;
            }
            // Drawables without an intrinsic size report -1, and Math.max turns that into a 1x1
            // bitmap, because createBitmap rejects a width or height of zero or less.
            return draw(drawable, Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()));
        }

        private static Bitmap draw(Drawable drawable, int width, int height) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Leaves the caller's drawable with its bounds set to the bitmap size after the call
            // returns.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        }
    }
}
