/*
 * Makes views and ImageViews darken while pressed by swapping in StateListDrawables. A plain
 * ColorDrawable gets a second, darker ColorDrawable from shiftColor. Any other drawable is
 * rendered to a bitmap with drawableToBitmap, then tinted with a translucent black overlay by
 * tintBitmap and createPressedStateDrawable. The apply* methods pick one of these two paths,
 * install the result as the background or image, and report whether they did.
 */
package util;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class DrawableUtils {

    /**
     * Adds shift to each of red, green and blue and clamps every result to 0..255, while alpha is
     * kept as is. For example, 0xFF808080 with shift -51 gives 128-51 = 77 per channel, so
     * 0xFF4D4D4D, and a channel at 30 would clamp to 0.
     */
    public static int shiftColor(int color, int shift) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;

        r += shift;
        if (r > 255) r = 255;
        else if (r < 0) r = 0;

        g += shift;
        if (g > 255) g = 255;
        else if (g < 0) g = 0;

        b += shift;
        if (b > 255) b = 255;
        else if (b < 0) b = 0;

        // keep the alpha channel, replace red, green and blue
        color = color & 0xff000000;
        color = (color & ~0x00ff0000) | (r << 16);
        color = (color & ~0x0000ff00) | (g << 8);
        color = (color & ~0x000000ff) | b;

        return color;
    }

    public static Drawable convertBitmapToDrawable(Resources resources, Bitmap bitmap) {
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
     * A ColorDrawable background takes the color path, which returns its success. Any other
     * background, including null, goes to applyPressedDrawable, whose return value is not used
     * here.
     */
    public static boolean applyPressedBackground(View view) {
        boolean result = false;

        if (view != null) {
            try {
                Drawable background = view.getBackground();

                if (background != null && background instanceof ColorDrawable) {
                    int color = ((ColorDrawable) background).getColor();
                    result = applyPressedColor(view, color);
                } else {
                    applyPressedDrawable(view, background);
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * A ColorDrawable is handled by color because it has no intrinsic size and could not be
     * rendered to a bitmap. A null drawable fails in drawableToBitmap, leaves the background
     * unchanged, and returns false.
     */
    public static boolean applyPressedDrawable(View view, Drawable drawable) {
        boolean result = false;

        if (view != null) {
            try {
                if (drawable != null && drawable instanceof ColorDrawable) {
                    int color = ((ColorDrawable) drawable).getColor();
                    result = applyPressedColor(view, color);
                } else {
                    StateListDrawable pressedStateDrawable = createPressedStateFromDrawable(view.getResources(), drawable);

                    if (pressedStateDrawable != null) {
                        view.setBackground(null);
                        view.setBackground(pressedStateDrawable);

                        result = true;
                    }
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static boolean applyPressedColor(View view, int color) {
        if (view != null) {
            // A shift of -51 darkens each color channel by 51 of 255 (about 20%) for the pressed
            // state.
            int pressedColor = shiftColor(color, -51);
            return applyPressedColors(view, color, pressedColor);
        } else {
            return false;
        }
    }

    public static boolean applyPressedColors(View view, int color, int pressedColor) {
        if (view != null) {
            StateListDrawable pressedColorDrawable = createStateListDrawable(
                    new ColorDrawable(color),
                    new ColorDrawable(pressedColor));

            if (pressedColorDrawable != null) {
                view.setBackground(null);
                view.setBackground(pressedColorDrawable);

                return true;
            }
        }

        return false;
    }

    public static boolean applyPressedImageView(View view) {
        if (view != null && view instanceof ImageView) {
            return applyPressedImage((ImageView) view);
        } else {
            return false;
        }
    }

    /**
     * Mirrors applyPressedDrawable but reads and replaces the ImageView's image drawable instead
     * of the view background.
     */
    public static boolean applyPressedImage(ImageView imageView) {
        boolean result = false;

        if (imageView != null) {
            try {
                Drawable imageDrawable = imageView.getDrawable();

                if (imageDrawable != null && imageDrawable instanceof ColorDrawable) {
                    int color = ((ColorDrawable) imageDrawable).getColor();
                    result = applyPressedColorImage(imageView, color);
                } else {
                    StateListDrawable pressedStateDrawable = createPressedStateFromDrawable(imageView.getResources(), imageDrawable);

                    if (pressedStateDrawable != null) {
                        imageView.setImageDrawable(null);
                        imageView.setImageDrawable(pressedStateDrawable);

                        result = true;
                    }
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Decodes the resource as a bitmap. An id that does not decode to a bitmap gives null, so
     * nothing is installed and the method returns false.
     */
    public static boolean applyPressedResource(ImageView imageView, int resourceId) {
        boolean result = false;

        if (imageView != null) {
            try {
                StateListDrawable pressedStateDrawable = createPressedStateFromResource(
                        imageView.getResources(),
                        resourceId);

                if (pressedStateDrawable != null) {
                    imageView.setImageDrawable(null);
                    imageView.setImageDrawable(pressedStateDrawable);

                    result = true;
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static boolean applyPressedColorImage(ImageView imageView, int color) {
        if (imageView != null) {
            int pressedColor = shiftColor(color, -51);
            StateListDrawable pressedColorDrawable = createStateListDrawable(
                    new ColorDrawable(color),
                    new ColorDrawable(pressedColor));

            if (pressedColorDrawable != null) {
                imageView.setImageDrawable(null);
                imageView.setImageDrawable(pressedColorDrawable);

                return true;
            }
        }

        return false;
    }

    /**
     * The bitmap takes the drawable's intrinsic size. Drawables without one report -1, which makes
     * createBitmap throw, so the method returns null. setBounds is needed because a drawable draws
     * only inside its bounds.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable != null) {
            try {
                bitmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.draw(canvas);
            } catch (Exception e) {
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Same algorithm as BitmapUtils.tintBitmap: the input is layered under a tint-colored
     * silhouette of itself, and null is returned when the bitmap is null or the color string
     * cannot be parsed.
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

    /**
     * Returns null only for a null input. Otherwise it returns a StateListDrawable that may hold
     * only the unpressed state, if tinting failed.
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
                    convertBitmapToDrawable(resources, inputBitmap));

            if (pressedBitmap != null) {
                stateListDrawable.addState(
                        new int[] { android.R.attr.state_pressed },
                        convertBitmapToDrawable(resources, pressedBitmap));
            }
        } catch (Exception e) {
        }

        return stateListDrawable;
    }

    public static StateListDrawable createPressedStateFromDrawable(Resources resources, Drawable drawable) {
        Bitmap bitmap = drawableToBitmap(drawable);

        return createPressedStateDrawable(resources, bitmap);
    }

    public static StateListDrawable createPressedStateFromResource(Resources resources, int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);

        return createPressedStateDrawable(resources, bitmap);
    }

    /**
     * State order matters, because ColorStateList uses the first spec that matches: the
     * not-pressed spec maps to color and the pressed spec maps to pressedColor.
     */
    public static ColorStateList createColorStateList(int color, int pressedColor) {
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_pressed },
                new int[] { android.R.attr.state_pressed  }};

        int[] colors = new int[] { color, pressedColor };

        return new ColorStateList(states, colors);
    }

    /**
     * Neither drawable is checked for null, so the returned drawable is never null, and the null
     * checks in callers always pass.
     */
    public static StateListDrawable createStateListDrawable(Drawable defaultDrawable, Drawable pressedDrawable) {
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(
            new int[] { -android.R.attr.state_pressed },
            defaultDrawable);

        drawable.addState(
            new int[] { android.R.attr.state_pressed },
            pressedDrawable);

        return drawable;
    }

}
