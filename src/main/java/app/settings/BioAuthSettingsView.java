/*
 * Settings screen that turns biometric unlock on or off and opens the password-change prompt.
 * onShow loads the stored flag into the switch and then runs onResume. onResume asks
 * BiometricManager whether authentication is possible; if it is not, onResume forces the switch
 * off, makes it read-only and may show an enrollment hint. Switch changes go through
 * saveBioAuthState, which writes the preference only while biometrics can authenticate. The back
 * key and the title's back button both leave through closeWhenReady, which keeps retrying removal
 * of the visible view until the navigator accepts it.
 */
package app.settings;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.CustomSwitch;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.PreferencesHelper;
import app.theme.ThemeColors;

public class BioAuthSettingsView extends TitleBarScreen implements View.OnClickListener {

    private ScreenNavigator navigator = null;
    private TextView hintText;
    private CustomSwitch bioSwitch;

    /**
     * Set while a close retry loop is queued, so repeated back taps start only one loop; onShow
     * clears it so that a later visit can close again.
     */
    private boolean retryPending = false;


    public BioAuthSettingsView(BaseActivity activity, ScreenNavigator navigator) {
        super(activity);
        this.navigator = navigator;

        View view = View.inflate(activity, R.layout.layout_setting_bioauth, null);
        this.addView(
                view,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        View rootView = view.findViewById(R.id.lay_root);
        // Making the root clickable means taps on empty space are absorbed here and fall into
        // onClick's default branch; the click sound is turned off because such taps do nothing.
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        this.setTitle(this.getResources().getString(R.string.str_812));
        this.setTitleLeftBtnImage(R.drawable.btn_back);
        this.setOnTitleLeftBtnClick(this);

        View passwdChangeItem = (View) rootView.findViewById(R.id.cw_passwd_change);
        passwdChangeItem.setOnClickListener(this);

        hintText = (TextView) rootView.findViewById(R.id.txt_bioauth_hint);
        bioSwitch = (CustomSwitch) rootView.findViewById(R.id.switch_bioauth_onoff);
        bioSwitch.setOnValueChangedListener((value) -> saveBioAuthState(value));

    }

    /**
     * The stored value is read from the switch's own checked state; if canAuthenticate is not
     * BIOMETRIC_SUCCESS, nothing is written and the stored flag keeps its old value.
     */
    private void saveBioAuthState(boolean value) {
        if (BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            PreferencesHelper.getInstance(context).putValue("PREF_KEY_APP_BIOAUTH", bioSwitch.isChecked());
        }
    }

    /**
     * Posts a task that calls removeVisibleView and, while that returns false, reposts itself
     * every 100 ms until the screen is removed.
     */
    private void closeWhenReady() {
        if (!retryPending){
            retryPending = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!navigator.removeVisibleView()) {
                        postDelayed(this, 100L);
                    }
                }
            });
        }
    }

    @Override
    public void onShow() {

        retryPending = false;

        PreferencesHelper prefs = PreferencesHelper.getInstance(context);
        // The stored value is applied before onResume, so when biometrics can't authenticate,
        // onResume's forced-off, read-only state is what the switch shows.
        bioSwitch.setChecked(prefs.getBoolean("PREF_KEY_APP_BIOAUTH", false), false);

        onResume();

    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so the back press is handled only through closeWhenReady.
        closeWhenReady();
        return true;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.img_titlebase_left:
                closeWhenReady();
                break;
            case R.id.cw_passwd_change:
                activity.showPasswordPrompt(true, 1);
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        int state = BiometricManager.from(context).canAuthenticate();
        // Checked again each time onResume runs, including the call from onShow, so the switch
        // follows the current biometric state rather than only the stored flag.
        if (state == BiometricManager.BIOMETRIC_SUCCESS) {
            hintText.setVisibility(GONE);
            bioSwitch.setReadOnly(false);
        } else {
            switch(state) {
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    hintText.setVisibility(VISIBLE);
                    // The hint for no enrolled biometrics has one text for API level 29 (Q) and
                    // above and another text below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        hintText.setText(R.string.str_819);
                    } else {
                        hintText.setText(R.string.str_819_1);
                    }
                    break;
                default:
                    hintText.setVisibility(GONE);
                    break;
            }
            // Every non-success state leaves the switch unchecked and read-only; error codes other
            // than none-enrolled show no hint at all.
            bioSwitch.setChecked(false, false);
            bioSwitch.setReadOnly(true);
        }

    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        hintText.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
        bioSwitch.setTheme(Color.parseColor(ThemeColors.getInstance(context).mainColor));

    }
}
