/*
 * Stand-in for net.cachapa.expandablelayout (not served by any registry here), written from the
 * app's calls: a FrameLayout whose height is its content's height times the expansion (0 to 1),
 * which expand() and collapse() animate. The listener gets the expansion and the state
 * (0 collapsed, 1 collapsing, 2 expanding, 3 expanded) at every step.
 */
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public static final int COLLAPSED = 0;
    public static final int COLLAPSING = 1;
    public static final int EXPANDING = 2;
    public static final int EXPANDED = 3;

    private float expansion = 0f;
    private Interpolator interpolator = null;
    private ValueAnimator animator = null;
    private OnExpansionUpdateListener listener = null;

    /**
     * The library reads its duration, start state, parallax and orientation from these attributes;
     * here they are ignored, so the layout always starts collapsed, measures vertically and
     * animates for 300 ms.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    public void setExpanded(boolean expanded) {
        setExpanded(expanded, false);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = expanded ? 1f : 0f;
        if (!animate) {
            setExpansion(target, expanded ? EXPANDED : COLLAPSED);
            return;
        }
        final int moving = expanded ? EXPANDING : COLLAPSING;
        final int done = expanded ? EXPANDED : COLLAPSED;
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(300);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(a -> {
            boolean end = a.getAnimatedFraction() >= 1f;
            setExpansion((float) a.getAnimatedValue(), end ? done : moving);
        });
        animator.start();
    }

    private void setExpansion(float expansion, int state) {
        this.expansion = expansion;
        setVisibility(state == COLLAPSED ? GONE : VISIBLE);
        if (listener != null) {
            listener.onExpansionUpdate(expansion, state);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * Math.max(0f, expansion)));
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }
}
