/*
 * Bitmap helpers for wrapping a bitmap as a Drawable, mixing two ARGB colors, overlaying a
 * translucent tint, blurring with RenderScript, and building a pressed-state drawable.
 * createPressedStateDrawable chains the others: it tints the input with translucent black and then
 * registers the plain and tinted versions under the unpressed and pressed states. Every helper
 * returns null instead of throwing when its input is missing or a framework call fails.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapUtils {

    /**
     * Returns null for a null bitmap or if construction throws; the resources are passed so the
     * drawable is scaled to the display density.
     */
    public static Drawable toDrawable(Resources resources, Bitmap bitmap) {
        Drawable drawable = null;

        if (bitmap != null) {
            try {
                drawable = new BitmapDrawable(resources, bitmap);
            } catch (Exception e) {
            }
        }

        return drawable;
    }

    /**
     * Interpolates each channel linearly, where amountA is colorA's weight and the rest goes to
     * colorB. For example, with amountA 0.25, red 200 in A and red 100 in B gives 200*0.25 +
     * 100*0.75 = 125. The cast to int truncates, and amountA outside 0..1 can push a channel out
     * of 0..255.
     */
    public static int blendColors(int colorA, int colorB, float amountA) {
        float amountB = 1 - amountA;

        int alpha = (int) (Color.alpha(colorA) * amountA + Color.alpha(colorB) * amountB);
        int red   = (int) (Color.red(  colorA) * amountA + Color.red(  colorB) * amountB);
        int green = (int) (Color.green(colorA) * amountA + Color.green(colorB) * amountB);
        int blue  = (int) (Color.blue( colorA) * amountA + Color.blue( colorB) * amountB);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Draws the input into a scratch bitmap, then fills it with the tint color under SRC_IN,
     * leaving a tint-colored silhouette that keeps the input's alpha. The original and the
     * silhouette are then layered into the output. A null bitmap or an unparseable color string
     * throws inside the try, and the method returns null.
     */
    public static Bitmap tintBitmap(Bitmap inputBitmap, String tintColor) {
        Bitmap outputBitmap = null;

        try {
            Paint paint = new Paint();

            int width  = inputBitmap.getWidth(),
                height = inputBitmap.getHeight();

            outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);

            Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);

            Rect dstRect = new Rect( 0,0, width,height);
            RectF srcRect = new RectF(0,0, width,height);

            paint.setAntiAlias(true);

            tempCanvas.drawARGB(0,0,0,0);
            tempCanvas.drawBitmap(inputBitmap, dstRect, srcRect, paint);

            // SRC_IN keeps the tint only where the scratch bitmap already has pixels, so
            // transparent areas of the input stay transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setColor(Color.parseColor(tintColor));

            tempCanvas.drawRect(dstRect, paint);

            Paint outputPaint = new Paint();
            outputPaint.setAntiAlias(true);

            canvas.drawARGB(0,0,0,0);
            canvas.drawBitmap(inputBitmap, dstRect, srcRect, outputPaint);
            canvas.drawBitmap(tempBitmap, dstRect, srcRect, outputPaint);
        } catch (Exception e) {
            outputBitmap = null;
        }

        return outputBitmap;
    }

    @SuppressLint("NewApi")
    public static Bitmap blur(Context context, Bitmap image, int radius) {
        Bitmap output = null;

        try {
            output = image.copy(image.getConfig(), true);

            RenderScript rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output2 = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            script.setRadius(radius);
            script.setInput(input);
            script.forEach(output2);
            output2.copyTo(output);
        } catch (Exception e) {
            output = null;
        }

        return output;
    }

    /**
     * The unpressed state is added first because StateListDrawable picks the first entry whose
     * state spec matches. If tinting fails, only the unpressed state is registered.
     */
    public static StateListDrawable createPressedStateDrawable(Resources resources, Bitmap inputBitmap) {
        if (inputBitmap == null) {
            return null;
        }

        StateListDrawable stateListDrawable = new StateListDrawable();

        try {
            Bitmap pressedBitmap = tintBitmap(inputBitmap, "#33000000");

            stateListDrawable.addState(
                    new int[] { -android.R.attr.state_pressed },
                    toDrawable(resources, inputBitmap));

            if (pressedBitmap != null) {
                stateListDrawable.addState(
                        new int[] { android.R.attr.state_pressed },
                        toDrawable(resources, pressedBitmap));
            }
        } catch (Exception e) {
        }

        return stateListDrawable;
    }

}
