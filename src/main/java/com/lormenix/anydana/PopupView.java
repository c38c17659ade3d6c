/*
 * A base class for popups hosted by a ScreenNavigator. It holds the activity, a logger, the owning
 * navigator, caller data and a result listener. show and hide run 250 ms alpha fades and report to
 * a ResultCallback: 0 when the fade ends normally, or 1 on cancel after resetView restores the
 * view's transform. notifyResult closes the popup by first finishing the navigator's current view,
 * then passing result and data to the listener.
 */
package com.lormenix.anydana;

import android.animation.Animator;
import android.view.View;
import android.widget.FrameLayout;

import app.screen.ScreenNavigator;
import com.lormenix.anydana.popup.PopupIdProvider;
import util.AnimatorUtils;
import util.Logger;

public abstract class PopupView extends FrameLayout {

    protected BaseActivity activity;
    protected Logger logger;                        // 로그 기록하기 위해 필요함
    /**
     * Resolved from the runtime subclass, so each popup logs under its own class name.
     */
    protected final String tag = this.getClass().getSimpleName(); // 로그 기록할 때 사용할 태그 (디폴트는 화면 클래스이름으로 지정됨)

    protected ScreenNavigator model;                     // 팝업기능을 사용하기 위해 전달되는 BaseScreen 객체 (주의! Activity 아님)
    protected Object data;                          // 팝업화면을 사용하기 위해 전달되는 사용자 데이터

    /**
     * When null, results are dropped, but the navigator's view is still finished.
     */
    protected PopupActionListener listener = null;    // 사용자가 실행한 팝업이 종료될 때 결과 값을 알려주기 위해 필요함

    public interface PopupActionListener {    // 팝업화면이 종료되어 결과 값을 반환할 때 연결하는 리스너 인터페이스
        void onPopupAction(int result, Object data);
    }

    protected abstract String getPopupId();

    public PopupView(BaseActivity activity, ScreenNavigator model) {
        super(activity);
        this.activity = activity;
        logger = Logger.getInstance(activity);
        this.model = model;
        logger.logInfo(tag, "popup create");
    }

    public void hide(View view, final BaseScreen.ResultCallback callback) {
        Animator ani = AnimatorUtils.alphaAnimator(this, 250, 1f, 0f);
        ani.addListener(new Animator.AnimatorListener() {
                // Android also calls onAnimationEnd after a cancel; this flag stops a 0 result
                // after 1 was already reported, so the callback runs once.
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled && null != callback) {
                        callback.onResult(0);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                    resetView();
                    if (null != callback) {
                        callback.onResult(1);
                    }
                }
            });
        ani.start();
    }

    /**
     * Puts position, alpha, rotation and scale back to their defaults, so a cancelled fade doesn't
     * leave the popup partly transparent or moved.
     */
    protected void resetView() {
        setX(0);
        setY(0);
        setAlpha(1);
        setTranslationX(0);
        setTranslationY(0);
        setRotation(0);
        setRotationX(0);
        setRotationY(0);
        setScaleX(1f);
        setScaleY(1f);
    }

    public void dismiss() {
        // Reports result 0 with a provider whose getPopupId2 defers to the subclass's getPopupId,
        // so the listener can tell which popup closed.
        notifyResult(0, new PopupIdProvider() {

                @Override
                public String getPopupId2() {
                    return getPopupId();
                }

            });
    }

    /**
     * In the activity's back handling, false lets back dismiss the popup; subclasses return true
     * to block that.
     */
    public boolean canDismiss() {
        return false;
    }

    public void notifyResult(int result, Object data) {
        // The view is finished before the listener runs, so the listener sees the popup already
        // closed.
        model.finishCurrentView(null);

        if (null != listener) {
            listener.onPopupAction(result, data);
        }
    }

    public void onShown() {

    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setOnPopupActionListener(PopupActionListener l) {
        listener = l;
    }

    public void show(View view, final BaseScreen.ResultCallback callback) {
        Animator ani = AnimatorUtils.alphaAnimator(this, 250, 0f, 1f);
        ani.addListener(new Animator.AnimatorListener() {
                // Same single-callback guard as in hide: a cancel reports 1, and the
                // onAnimationEnd that follows reports nothing.
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled && null != callback) {
                        callback.onResult(0);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                    resetView();
                    if (null != callback) {
                        callback.onResult(1);
                    }
                }
            });
        ani.start();
    }

}
