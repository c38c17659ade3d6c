/*
 * Callback with a single method that receives the clicked View.
 */
package app.password;

import android.view.View;

public interface ClickHandler {
    void handleClick(View btn);
}
