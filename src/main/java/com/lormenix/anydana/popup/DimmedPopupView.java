/*
 * Base popup that shows its content over a dimming layer and animates both in and out. The first
 * addView, removeView or removeAllViews inflates a root layout holding the dim view and a content
 * frame; later child operations go into that frame, not the popup itself. show and hide run a dim
 * fade and a vertical slide of the frame together over 250 ms and report 0 or 1 to the callback.
 * onShown makes the content absorb taps, so only taps on the dim area dismiss the popup, and only
 * when cancelable is true.
 */
package com.lormenix.anydana.popup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;

import app.screen.ScreenNavigator;
import util.AnimatorUtils;
import util.PrefsHelper;

import java.util.ArrayList;

public abstract class DimmedPopupView extends PopupView {
    /**
     * Inverted meaning: true means the root layout is not inflated yet; ensureInflated sets it to
     * false exactly once.
     */
    private boolean inflated = true;
    private View dimView = null;
    private FrameLayout popupRoot = null;
    /**
     * When false, taps on the dim area do nothing and the popup must be closed some other way.
     */
    protected boolean cancelable = true;
    protected String popupId;

    public DimmedPopupView(BaseActivity activity, ScreenNavigator navigator, String popupId) {
        super(activity, navigator);

        this.popupId = popupId;
    }
    private void ensureInflated() {
        if (inflated) {
            inflated = false;

            final View view = View.inflate(activity, R.layout._popup_root_layout, null);
            // super.addView is needed because this class's addView overrides forward to popupRoot,
            // which is still null at this point.
            super.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            dimView = findViewById(R.id.view_dim);
            popupRoot = (FrameLayout)findViewById(R.id.lay_popup_root);

            // Dim taps make no click sound.
            dimView.setSoundEffectsEnabled(false);
            dimView.setOnClickListener(dimClickListener);
        }
    }
    private void onDimClick(View view) {
        if (cancelable)
            dismiss();
    }
    /**
     * Does nothing; registering it makes the content view clickable, so it consumes taps and they
     * never reach the dim view underneath to dismiss the popup.
     */
    private static void onContentClick(View view) {

    }
    /**
     * Inflates the root on first use, then puts the child in the content frame instead of in this
     * view.
     */
    @Override
    public void addView(View child) {
        ensureInflated();
        popupRoot.addView(child);
    }
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        ensureInflated();
        popupRoot.addView(child, params);
    }
    /**
     * Fades the dim view 1→0 and slides the content down by the screen height, both over 250 ms.
     * The callback gets 0 on normal end. On cancel the view is reset and the callback gets 1
     * only; the onAnimationEnd that Animator still calls then reports nothing.
     */
    @Override
    public void hide(View lastView, final BaseScreen.ResultCallback callback) {
        final ArrayList<Animator> animators = new ArrayList<>();
        animators.add(AnimatorUtils.alphaAnimator(dimView, 250, 1, 0));
        animators.add(AnimatorUtils.translationYAnimator(popupRoot, 250, 0, activity.getScreenHeight()));

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;
            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
                resetView();

                if (callback != null) {
                    callback.onResult(1);
                }
            }
            @Override public void onAnimationEnd(Animator animation) {
                if (!cancelled && callback != null) {
                    callback.onResult(0);
                }
            }
            @Override public void onAnimationRepeat(Animator animation) {
            }
            @Override public void onAnimationStart(Animator animation) {
            }
        });
        animatorSet.start();
    }

    @Override
    public void onShown() {
        super.onShown();

        // Content taps are silent as well.
        findViewById(R.id.lay_content).setSoundEffectsEnabled(false);
        findViewById(R.id.lay_content).setOnClickListener(DimmedPopupView::onContentClick);

        // 팝업 위치 지정
        PrefsHelper pref = PrefsHelper.getInstance(activity);
        // The preference defaults to true when absent, so the content is centred unless the
        // preference is explicitly false, in which case the layout's own gravity stays. Layout
        // params that are not FrameLayout params fail the cast; that is caught and the position is
        // left as is.
        if (pref.getBooleanWithDefault("PREF_KEY_POPUP_LOCATION", true)) {
            try {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.findViewById(R.id.lay_content).getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                this.findViewById(R.id.lay_content).setLayoutParams(layoutParams);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected String getPopupId() {
        return this.popupId;
    }

    /**
     * Mirror of hide: the dim fades 0→1 while the frame slides from translationY equal to
     * activity.getScreenHeight() (for example 1920) up to 0. The callback gets 0 on normal end; on
     * cancel it gets 1 after resetView, and the cancelled flag suppresses the end event that
     * follows.
     */
    @Override
    public void show(View lastView, final BaseScreen.ResultCallback callback) {
        final ArrayList<Animator> animators = new ArrayList<>();
        animators.add(AnimatorUtils.alphaAnimator(dimView, 250, 0, 1));
        animators.add(AnimatorUtils.translationYAnimator(popupRoot, 250, activity.getScreenHeight(), 0));

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;
            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
                resetView();

                if (callback != null) {
                    callback.onResult(1);
                }
            }
            @Override public void onAnimationEnd(Animator animation) {
                if (!cancelled && callback != null) {
                    callback.onResult(0);
                }
            }
            @Override public void onAnimationRepeat(Animator animation) {
            }
            @Override public void onAnimationStart(Animator animation) {
            }
        });
        animatorSet.start();
    }
    /**
     * Removal also inflates first, so popupRoot is never null when the call is forwarded.
     */
    @Override
    public void removeAllViews() {
        ensureInflated();
        popupRoot.removeAllViews();
    }
    @Override
    public void removeView(View view) {
        ensureInflated();
        popupRoot.removeView(view);
    }

    /**
     * A single listener instance bound to this popup; ensureInflated attaches it to the dim view.
     */
    private final View.OnClickListener dimClickListener = this::onDimClick;
}
