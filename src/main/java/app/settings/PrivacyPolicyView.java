/*
 * Shows a static privacy-policy screen with a back button in its title bar. A back press and the
 * title's left button both call handleBack, which asks the navigator to remove this screen; onShow
 * applies the theme and resets the closing flag.
 */
package app.settings;

import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;

public class PrivacyPolicyView extends TitleBarScreen implements View.OnClickListener {

    private ScreenNavigator presenter = null;
    private View rootView = null;
    private boolean closing = false;

    public PrivacyPolicyView(BaseActivity activity, ScreenNavigator p) {
        super(activity);
        presenter = p;
        View view = View.inflate(activity, R.layout.layout_setting_privacypolicy, null);
        this.addView(view, new FrameLayout.LayoutParams(-1, -1));
        rootView = view.findViewById(R.id.lay_root);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        setTitle(R.string.str_302);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
    }


    /**
     * Only the first call while closing is false posts the task, which reposts itself every 100 ms
     * until removeVisibleView returns true.
     */
    private void handleBack() {
        if (!closing) {
            closing = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!presenter.removeVisibleView()) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    @Override
    public void onShow() {
        applyTheme();
        closing = false;
    }

    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.img_titlebase_left) {
            handleBack();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
    }
}
