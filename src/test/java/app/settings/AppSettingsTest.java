package app.settings;

import static app.settings.PumpSettingsTest.await;
import static app.settings.PumpSettingsTest.plus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.CustomSwitch;

import app.password.AppPasswordView;
import app.screen.MainScreen;
import app.screen.PumpConnectPage;
import app.theme.PreferencesHelper;
import standin.PumpStandIn;
import util.PrefsHelper;

/** The app's own settings, from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private static AppDriver settings() throws Exception {
        return AppDriver.launch().toConnectPage("start12345").connectPump(PumpStandIn.install()).settings();
    }

    private static PrefsHelper prefs(AppDriver app) {
        return PrefsHelper.getInstance(app.activity);
    }

    /**
     * Casts without a check, so the id must name a TextView present under the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theChosenThemeColoursTheScreens() throws Exception {
        AppDriver app = settings().tap("Theme");
        await(app, ThemePage.class);
        ((ViewGroup) app.screen().findViewById(R.id.lay_theme_color)).getChildAt(2).performClick();
        // The third child of lay_theme_color, clicked above, is expected to be saved under the
        // name "Green"; saving returns to the settings page.
        PumpSettingsTest.save(app);
        await(app, SettingPage.class);
        assertEquals("Green", prefs(app).getString("PREF_KEY_THEME_NAME"));
        int green = Color.parseColor("#4CB848");
        // The settings page's title bar is only required to differ from this colour, not to be
        // green.
        assertNotEquals(0xff00202e, ((ColorDrawable) app.screen().findViewById(R.id.lay_titlebase).getBackground()).getColor());
        app.screen().findViewById(R.id.img_titlebase_left).performClick();
        app.runUntil(() -> app.screen() instanceof MainScreen);
        // Gives the main screen time to apply the theme before its root background is read.
        app.wait(500);
        // Color.parseColor gives an opaque colour, 0xFF4CB848 here, so the background must match
        // it including full alpha.
        assertEquals(green, ((ColorDrawable) app.screen().findViewById(R.id.lay_rootview).getBackground()).getColor());
    }

    @Test
    public void theCarbohydrateMaximumIsStored() throws Exception {
        AppDriver app = settings().tap("Maximum carbohydrate");
        await(app, CarbohydrateMaxView.class);
        // One press of the plus control is expected to give 105: shown as "105 g" in the row's
        // subtitle and stored as the int 105 after the 300 ms wait.
        plus(app.screen().findViewById(R.id.item_carbohydrate_max));
        app.wait(300);
        assertEquals("105 g", text(app.screen().findViewById(R.id.item_carbohydrate_max), R.id.txt_subtitle));
        assertEquals(105, prefs(app).getInt("PREF_KEY_OPTION_CARBOHYDRATE_MAX"));
    }

    @Test
    public void voiceSupportAndThePopupPositionAreStored() throws Exception {
        // Turning voice support on is stored as the int 1, not as a boolean.
        AppDriver app = settings().tap("Voice support").tap("Voice support on").tap("OK");
        assertEquals(1, prefs(app).getInt("PREF_KEY_VOICE_SUPPORT"));
        app.tap("Popup position").tap("Bottom").tap("OK");
        // A default of true makes a missing key fail the check, so only an explicit false written
        // for "Bottom" passes.
        assertFalse(prefs(app).getBooleanWithDefault("PREF_KEY_POPUP_LOCATION", true));
        app.tap("Voice support");
        // Reopening Voice support shows it as a popup, so its content is taken from the activity's
        // current view rather than from screen(); a gravity other than CENTER shows the stored
        // position took effect.
        View content = app.activity.getCurrentView().findViewById(R.id.lay_content);
        assertNotEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity);
    }

    @Test
    public void thePrivacyPolicyShows() throws Exception {
        AppDriver app = settings().tap("Privacy policy");
        await(app, PrivacyPolicyView.class);
        assertTrue(app.describe().contains(app.activity.getString(R.string.setting_privacy_text)));
    }

    @Test
    public void theManufacturerLinksOpenInTheViewer() throws Exception {
        AppDriver app = settings().tap("Manufacturer");
        await(app, ManufacturerInfoScreen.class);
        assertEquals("(10) A300", text(app.screen(), R.id.txt_udi_application));
        TextView text = app.screen().findViewById(R.id.txt_manufacturer);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[1].onClick(text);
        // The second ClickableSpan of the manufacturer text, clicked above, must start an
        // ACTION_VIEW intent, which the shadow application records instead of opening.
        Intent opened = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://manufacturer.example/ifu", opened.getDataString());
    }

    @Test
    public void biometricUnlockIsUsedWhileOn() throws Exception {
        AppDriver app = settings();
        ((ShadowBiometricManager) Shadow.extract(app.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The shadow's capability is set above, before this tap, so the biometric view opens with
        // biometrics available.
        app.tap("Biometric unlock");
        await(app, BioAuthSettingsView.class);
        app.screen().findViewById(R.id.switch_bioauth_onoff).performClick();
        assertTrue(PreferencesHelper.getInstance(app.activity).getBoolean("PREF_KEY_APP_BIOAUTH", false));

        // The next start offers the finger, which unlocks.
        AppDriver next = AppDriver.launch();
        // Each launch builds its own password view, which is found in the new activity's decor
        // view.
        AppPasswordView password = AppDriver.find(next.activity.getWindow().getDecorView(), AppPasswordView.class);
        // authenticateCurrentSessionSuccessfully needs a current prompt, so the wait lasts until
        // the password view is shown and a prompt exists.
        next.runUntil(() -> password.getVisibility() == View.VISIBLE && ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // A successful fingerprint hides the password view and leads on to the pump connect page.
        next.runUntil(() -> next.screen() instanceof PumpConnectPage && password.getVisibility() == View.GONE);

        // app still holds the first launch's biometric view, so its switch is clicked again to
        // turn the setting off.
        app.screen().findViewById(R.id.switch_bioauth_onoff).performClick();
        // A default of true makes a missing key fail, so the switch must have written false.
        assertFalse(PreferencesHelper.getInstance(app.activity).getBoolean("PREF_KEY_APP_BIOAUTH", true));
        AppDriver last = AppDriver.launch();
        AppPasswordView again = AppDriver.find(last.activity.getWindow().getDecorView(), AppPasswordView.class);
        last.runUntil(() -> again.getVisibility() == View.VISIBLE);
        // With the setting off, a new launch shows the password view without its biometric button.
        assertEquals(View.GONE, again.findViewById(R.id.btn_bioauth).getVisibility());
    }

    @Test
    public void aStoredBiometricUnlockShowsOffWhenTheFingerCannotBeUsed() throws Exception {
        AppDriver app = settings();
        // The stored value says on while the shadow says no biometrics; the switch must show off
        // in spite of it.
        PreferencesHelper.getInstance(app.activity).putValue("PREF_KEY_APP_BIOAUTH", true);
        ((ShadowBiometricManager) Shadow.extract(app.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        app.tap("Biometric unlock");
        await(app, BioAuthSettingsView.class);
        assertFalse(((CustomSwitch) app.screen().findViewById(R.id.switch_bioauth_onoff)).isChecked());
    }

    @Test
    public void theCgmSensorIsSwitchedOnAndOff() throws Exception {
        AppDriver app = settings().tap("CGM sensor");
        await(app, CgmSettingsView.class);
        // The switch sits inside the cw_use row; the first click turns the sensor on and the
        // second turns it off.
        app.screen().findViewById(R.id.cw_use).findViewById(R.id.switch_onoff).performClick();
        app.wait(300);
        assertTrue(prefs(app).getBoolean("PREF_KEY_CGM_POCTECH_USE"));
        // describe() renders the screen as indented text, so this checks that the device, select
        // and reference glucose rows appear in that order once the sensor is on.
        assertTrue(app.describe().contains("Device\n  Select\n  Reference glucose"));
        app.screen().findViewById(R.id.cw_use).findViewById(R.id.switch_onoff).performClick();
        app.wait(300);
        assertFalse(prefs(app).getBoolean("PREF_KEY_CGM_POCTECH_USE"));
        assertEquals(View.GONE, app.screen().findViewById(R.id.cw_device).getVisibility());
    }

    @Test
    public void xdripIsSwitchedOnAndOff() throws Exception {
        AppDriver app = settings().tap("xDrip");
        await(app, XdripSettingsScreen.class);
        // Same sequence as for the CGM sensor, stored under its own key.
        app.screen().findViewById(R.id.cw_use).findViewById(R.id.switch_onoff).performClick();
        app.wait(300);
        assertTrue(prefs(app).getBoolean("PREF_KEY_CGM_XDRIP_USE"));
        assertTrue(app.describe().contains("Device\n  Select\n  Reference glucose"));
        app.screen().findViewById(R.id.cw_use).findViewById(R.id.switch_onoff).performClick();
        app.wait(300);
        assertFalse(prefs(app).getBoolean("PREF_KEY_CGM_XDRIP_USE"));
        assertEquals(View.GONE, app.screen().findViewById(R.id.cw_device).getVisibility());
    }
}
