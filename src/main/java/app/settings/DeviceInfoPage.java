/*
 * Shows a full-screen device information page under a title bar. The constructor inflates the
 * layout, fills the model, identifier and application text fields, and wires the back button. Both
 * back presses and back-button clicks go through closeWhenReady. That method asks the host
 * navigator to remove the visible view, retrying every 100 ms until it succeeds. The closePending
 * flag, cleared in onShow, keeps a single retry loop running at a time.
 */
package app.settings;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.SpeechPlayer;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleCommendUtil;

public class DeviceInfoPage extends TitleBarScreen implements View.OnClickListener {

    private View rootView = null;

    private ScreenNavigator host = null;

    private boolean closePending = false;


    public DeviceInfoPage(BaseActivity parent, ScreenNavigator host) {
        super(parent);
        this.host = host;
        View view1 = inflate(parent, R.layout.layout_setting_deviceinfo, null);
        this.addView(view1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.rootView = view1.findViewById(R.id.lay_root);
        // Registering this listener makes the root clickable, so taps on empty space are consumed
        // and make no click sound; onClick ignores any id but the title's left button.
        this.rootView.setSoundEffectsEnabled(false);
        this.rootView.setOnClickListener(this);
        setTitle(R.string.str_303);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
        TextView txt_model = (TextView) this.findViewById(R.id.txt_model_name);
        // Picks one of two model text resources from the model check on the shared BleCommendUtil
        // instance.
        boolean isModelA = BleCommendUtil.getInstance().isPumpModelDanaI();
        txt_model.setText(isModelA ? R.string.easy_device_info_type_content_1 : R.string.easy_device_info_type_content);
        TextView txt_udi_id = (TextView) this.findViewById(R.id.txt_udi_identifier);
        txt_udi_id.setText("(01) 08809220584749");
        TextView txt_udi_app = (TextView) this.findViewById(R.id.txt_udi_application);
        String version = "3.0.0";
        // Dots are stripped from the version, so "3.0.0" becomes "(10) A300".
        txt_udi_app.setText("(10) A" + version.replace(".", ""));
    }

    @Override
    public void onShow() {
        applyTheme();
        closePending = false;
    }

    @Override
    public boolean onBackPressed() {
        closeWhenReady();
        return true;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_titlebase_left) {
            // Back button pressed
            SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
            closeWhenReady();
        }
    }

    private void closeWhenReady() {
        // The flag stops repeated back presses from queuing parallel retry loops; onShow clears it
        // so a reshown page can close again.
        if (!closePending) {
            closePending = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!host.removeVisibleView()) {
                        // Reposting this same runnable retries every 100 ms until the host reports
                        // the view removed.
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
    }
}
