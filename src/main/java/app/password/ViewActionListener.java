package app.password;

import android.graphics.Bitmap;
import android.view.View;

import com.lormenix.anydana.BaseActivity;

/**
 * The progress display that a host activity offers: spinner or circle with a message, progress
 * rate and retry count, a complete or error result, and actions run once it is shown or hidden.
 * isOverlayShowing is the only one that returns a value.
 */
public interface ViewActionListener {
    void showBlurredCircle(String message, View underlyingView);
    void showBlurredSpinner(String message, View underlyingView);
    void showErrorMessage(String message);
    void setProgressCount(int count);
    void showLoadingMessage(String message);
    void showMessageNoTimeout(String message, BaseActivity.ActivityAction action);
    void hideOverlay();
    void hideMessage(BaseActivity.ActivityAction action);
    void setProgressRate(int rate);
    void showMessage(String message, BaseActivity.ActivityAction action, long afterSeconds);
    void showBlurredBackground(String message, Bitmap underlyingView);
    void setProgressText(String message);
    void showCompleteMessage(String message);
    boolean isOverlayShowing();
}
