package app.password;

import android.graphics.Bitmap;
import android.view.View;

import com.lormenix.anydana.BaseActivity;

/**
 * Callbacks for view, item and payload events. isReady is the only one that returns a value.
 */
public interface ViewActionListener {
    void onViewShown(String viewName, View view);
    void onViewBound(String viewName, View view);
    void onUrlOpened(String url);
    void onCountUpdated(int count);
    void onItemRemoved(String itemId);
    void onActionSelected(String actionName, BaseActivity.ActivityAction action);
    void onRefresh();
    void onEntryAdded(BaseActivity.ActivityAction entry);
    void onIndexChanged(int index);
    void onPayloadQueued(String itemId, BaseActivity.ActivityAction entry, long timestamp);
    void onImageLoaded(String name, Bitmap bitmap);
    void onNameChanged(String name);
    void onTextCleared(String text);
    boolean isReady();
}
