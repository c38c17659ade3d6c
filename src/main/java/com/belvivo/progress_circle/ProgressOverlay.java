/*
 * Full-screen overlay built in code. A background layout holds either a semi-transparent black
 * panel with the circle frame and texts, or, in solid-spinner mode, the spinner and texts
 * directly. One of showCircle, showSpinner or showSolidSpinner must run first, because it creates
 * the progressCircle that showLoading, setRate, showComplete and the fade-out listener use.
 * showLoading fades the overlay in, and showComplete shows the result and posts a delayed message
 * whose handler calls hide. hide fades out, and when that fade ends or is cancelled the circle is
 * reset and the overlay set GONE.
 */
package com.belvivo.progress_circle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProgressOverlay extends FrameLayout {

    private LinearLayout backgroundLayout;
    private LinearLayout circleContainer;
    private FrameLayout circleFrame;
    private TextView completeText, loadingText, countText;
    private ProgressCircleBase progressCircle;
    private Context context;

    ObjectAnimator completeFadeIn, loadingFadeOut, fadeIn, fadeOut;
    AnimatorSet completeAnimatorSet = new AnimatorSet();

    LinearLayout textContainer;

    public ProgressOverlay(Context context) {
        super(context);

        this.context = context;
        initViews();
    }

    private void initViews() {
        /**
         * Background
         */
        backgroundLayout = new LinearLayout(context);

        addView(
                backgroundLayout,
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                )
        );
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        backgroundLayout.setGravity(Gravity.CENTER);
        // A clickable background consumes taps, so touches do not reach views beneath the visible
        // overlay.
        backgroundLayout.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }


                });

        circleContainer = new LinearLayout(context);
        circleContainer.setOrientation(LinearLayout.VERTICAL);
        circleContainer.setGravity(Gravity.CENTER);

        /**
         * Progress Circle
         */
        circleFrame = new FrameLayout(context);
        /**
         * Progress Text
         */
        completeText = new TextView(context);
        loadingText = new TextView(context);
        countText = new TextView(context);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.CENTER);

        textContainer.addView(
                loadingText,
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                )
        );

        textContainer.addView(
                completeText,
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                )
        );

        completeText.setPadding(0, 50, 0, 0);
        completeText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, 50, 0, 0);
        loadingText.setGravity(Gravity.CENTER);
        // LayoutParams here resolves to FrameLayout.LayoutParams, but LinearLayout.addView
        // converted them to LinearLayout.LayoutParams, so the cast holds; the same params object
        // then centers both texts.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loadingText.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        loadingText.setLayoutParams(lp);
        completeText.setLayoutParams(lp);

        loadingText.setText("Loading...");

        // Hidden until showLoading makes it visible.
        setVisibility(GONE);

        completeFadeIn = ObjectAnimator.ofFloat(completeText, View.ALPHA, 0f, 1f);
        loadingFadeOut = ObjectAnimator.ofFloat(loadingText, View.ALPHA, 1f, 0f);

        fadeIn = ObjectAnimator.ofFloat(backgroundLayout, View.ALPHA, 0f, 1f);
        fadeOut = ObjectAnimator.ofFloat(backgroundLayout, View.ALPHA, 1f, 0f);
        fadeIn.setDuration(300);
        fadeOut.setDuration(300);
        // Both end and cancel reset the circle and set GONE, so a fade-out stopped by showLoading
        // or hide still runs this cleanup.
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                progressCircle.reset();
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                progressCircle.reset();
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // The 1000 ms duration applies to both child animators, so the completion text fades in
        // while the loading text fades out over the same second.
        completeAnimatorSet.setDuration(1000);
        completeAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                completeText.setVisibility(VISIBLE);
                loadingText.setVisibility(VISIBLE);
            }

            // Restoring both alphas to 1 lets the next showLoading start with an opaque loading
            // text; the completion text stays visible until showLoading hides it.
            @Override
            public void onAnimationEnd(Animator animator) {
                completeText.setVisibility(VISIBLE);
                loadingText.setVisibility(GONE);

                loadingText.setAlpha(1.0f);
                completeText.setAlpha(1.0f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

                completeText.setVisibility(VISIBLE);
                loadingText.setVisibility(GONE);

                loadingText.setAlpha(1.0f);
                completeText.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        completeAnimatorSet.playTogether(completeFadeIn, loadingFadeOut);
    }

    public void hide() {
        // Drops a pending delayed hide so it cannot fire again after this fade-out.
        handler.removeCallbacksAndMessages(null);

        if (completeAnimatorSet != null && completeAnimatorSet.isRunning())
        {
            // Cancelling runs the set's listener, which leaves the completion text visible and the
            // loading text gone.
            completeAnimatorSet.cancel();
        }

        if (fadeIn.isRunning())
            fadeIn.cancel();
        if (fadeOut.isRunning())
            fadeOut.cancel();

        // Starts from alpha 1 wherever a cancelled fade-in stopped; its listener sets GONE after
        // 300 ms.
        fadeOut.start();
    }

    /**
     * Bound to the looper of the thread that constructs the overlay; any message it receives calls
     * hide, and showComplete posts the only one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hide();
        }
    };

    public void showComplete(boolean result, String text, int delay) {

        // With a delay of 0 or less no result, text or cross-fade is shown; only the hide is
        // scheduled, and sendEmptyMessageDelayed treats a negative total as 0.
        if (delay > 0) {

            // A null or empty text skips the cross-fade and keeps whichever text is currently
            // shown.
            if (text != null && text.length() > 0) {

                setTextComplete(text);

                if (completeAnimatorSet.isRunning()) {
                    completeAnimatorSet.cancel();
                }

                completeAnimatorSet.start();
            }

            countText.setVisibility(GONE);
            progressCircle.showResult(result);

        }

        handler.removeCallbacksAndMessages(null);
        // Replaces any earlier scheduled hide; with delay 2000 the fade-out starts at 2050 ms and
        // the overlay is gone 300 ms later.
        handler.sendEmptyMessageDelayed(0, delay + 50);
    }

    public void showCircle(int color, int backgroundColor, Drawable drawable) {

        // Both containers are cleared first because textContainer, countText and circleContainer
        // are reused across show calls, and addView throws while a view still has a parent.
        circleContainer.removeAllViews();
        backgroundLayout.removeAllViews();

        // Each call builds a fresh circle, so new colors and icons take effect only through these
        // show methods.
        progressCircle = new ResultProgressCircle(context);
        progressCircle.setup(color, backgroundColor);

        circleFrame.removeAllViews();
        circleFrame.addView(progressCircle);

        // countText fills the same frame as the circle, so the count is centered over the ring.
        circleFrame.addView(
                countText,
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                )
        );
        countText.setGravity(Gravity.CENTER);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33.3f);

        backgroundLayout.setBackground(drawable);

        backgroundLayout.addView(
                circleContainer,
                new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
        );

        // Black with alpha 0xaf (175 of 255) behind the circle and texts.
        circleContainer.setBackgroundColor(0xaf000000);
        // The frame is a square as wide as the check icon, matching the bounds computed in setup.
        circleContainer.addView(
                circleFrame,
                new LayoutParams(
                        progressCircle.getCanvasWidth(),
                        progressCircle.getCanvasWidth()
                )
        );

        circleContainer.addView(
                textContainer,
                new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
        );
    }

    public void showSolidSpinner(int color, int backgroundColor, int solidColor) {

        circleContainer.removeAllViews();
        backgroundLayout.removeAllViews();

        progressCircle = new SpinnerProgressCircle(context);
        progressCircle.setup(color, backgroundColor);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.removeAllViews();
        frameLayout.addView(progressCircle);

        // Solid mode puts the spinner and texts straight into the background filled with
        // solidColor; countText is not attached.
        backgroundLayout.setBackgroundColor(solidColor);

        backgroundLayout.addView(
                frameLayout,
                new LayoutParams(
                        progressCircle.getCanvasWidth(),
                        progressCircle.getCanvasWidth()
                )
        );

        backgroundLayout.addView(
                textContainer,
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                )
        );


    }

    public void showSpinner(int color, int backgroundColor, Drawable drawable) {

        circleContainer.removeAllViews();
        backgroundLayout.removeAllViews();

        progressCircle = new SpinnerProgressCircle(context);
        progressCircle.setup(color, backgroundColor);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.removeAllViews();
        frameLayout.addView(progressCircle);

        // Same structure as showCircle, but with a spinner and without countText in the frame.
        backgroundLayout.setBackground(drawable);

        backgroundLayout.addView(
                circleContainer,
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                )
        );

        circleContainer.setBackgroundColor(0xaf000000);
        circleContainer.addView(
                frameLayout,
                new LayoutParams(
                        progressCircle.getCanvasWidth(),
                        progressCircle.getCanvasWidth()
                )
        );

        circleContainer.addView(
                textContainer,
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                )
        );


    }

    // Fading out after hide() counts as hidden, so a message shown in the meantime is not skipped.
    @Override
    public boolean isEnabled() {
        return getVisibility() == View.VISIBLE && !fadeOut.isRunning();
    }

    /**
     * Cancelling fadeOut runs its listener, which resets the circle and sets GONE, so VISIBLE must
     * be set after the cancels; pending delayed hides are dropped first.
     */
    public void showLoading(String text, float progress) {
        handler.removeCallbacksAndMessages(null);
        if (fadeIn.isRunning()) fadeIn.cancel();
        if (fadeOut.isRunning()) fadeOut.cancel();
        fadeIn.start();
        setVisibility(VISIBLE);

        if (text != null && !text.isEmpty()) {
            loadingText.setText(text);
            loadingText.setVisibility(VISIBLE);
        }
        else {
            loadingText.setVisibility(GONE);
        }

        // A completion text left by showComplete is hidden for the new load.
        completeText.setVisibility(GONE);

        // progress is a fraction of a full turn: 0.25 draws a quarter ring, and values above 1
        // wrap once in the circle.
        setRate(progress);
    }

    public void setCount(int count) {
        // INVISIBLE rather than GONE keeps the text's space; a count of 0 or less keeps the old
        // digits but hides them.
        countText.setVisibility(count > 0 ? VISIBLE : INVISIBLE);

        if (count > 0) countText.setText(String.valueOf(count));
    }

    public void setRate(float f) {
        // Requires a prior show call; progressCircle is null before that.
        progressCircle.setRate(f);
    }

    public void setText(String text) {
        // text must not be null; an empty string keeps the current loading text, unlike
        // setTextLoading, which sets it as given.
        if (text.length() > 0) loadingText.setText(text);
    }

    public void setTextColorComplete(int color) {
        completeText.setTextColor(color);
    }
    public void setTextColorCount(int color) {
        countText.setTextColor(color);
    }
    public void setTextColorLoading(int color) {
        loadingText.setTextColor(color);
    }

    public void setTextComplete(String text) {
        completeText.setText(text);
    }

    public void setTextLoading(String text) {
        loadingText.setText(text);
    }

    public void setTextSizeComplete(int size) {
        // setTextSize with a plain number interprets size as scaled pixels (sp).
        completeText.setTextSize(size);
    }

    public void setTextSizeLoading(int size) {
        loadingText.setTextSize(size);
    }
}
