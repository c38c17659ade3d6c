/*
 * Fills itself with an empty full-size FrameLayout that is its own click target, so taps on this
 * screen are taken and dropped, and click sounds are turned off for it.
 */
package app.screen;

import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;

/**
 * General-purpose translucent screen
 */
public class TranslucentScreen extends BaseScreen implements View.OnClickListener {
	private FrameLayout touchBlocker = null;
	private ScreenNavigator navigator;
	public TranslucentScreen(BaseActivity activity, ScreenNavigator navigator) {
		super(activity);
		this.navigator = navigator;
		this.addView(this.touchBlocker = new FrameLayout(this.context),
			new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.touchBlocker.setSoundEffectsEnabled(false);

		this.touchBlocker.setOnClickListener(this);
	}

	/**
	 * Has no body, so showing this screen loads nothing.
	 */
	@Override public void onShow() {

	}

	// don't do anything on click - just swallow the click and ignore it
	@Override public void onClick(View v) {}
}
