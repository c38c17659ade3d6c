/*
 * Animates a view's layout height linearly between two values over a fixed duration, rewriting its
 * layout params on each frame.
 */
package app.theme;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Defines the custom slide animation class for height property of the view <br>
 */
public class HeightAnimation extends Animation {

    private float startHeight;
    private float endHeight;
    private View view;

    public HeightAnimation(View v, long duration, float startHeight, float endHeight) {
        this.endHeight = endHeight;
        this.startHeight = startHeight;
        this.view = v;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: going from 0 to 200, a time of 0.25 gives 50. The cast truncates,
        // the view must already have layout params, and requestLayout makes the new height take
        // effect.
        float height =
                (endHeight - startHeight) * interpolatedTime + startHeight;
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.height = (int) height;
        view.requestLayout();
    }
}
