/*
 * Tests the app password view, the pump-password keypad and the pairing-key entry under
 * Robolectric, starting each test from a fresh AppDriver launch. enter fills only the visible
 * fields of AppPasswordView, in order, so one call serves first setup (new and confirm), unlock
 * (one field) and change (current, new and confirm). Results are read from the latest toast or
 * alert, and from the hash stored under PREF_KEY_APP_PASSWORD, which is compared with
 * CryptoHelper.hashString. away pauses the activity, moves Robolectric's system clock and resumes,
 * to time the lock on return. press taps keypad digits by their resource ids.
 */
package app.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.chain.R;

import app.screen.MainScreen;
import app.screen.PumpConnectPage;
import app.theme.CryptoHelper;
import app.theme.PreferencesHelper;
import standin.PumpStandIn;

/** The app password, the pump password and the pairing key, from the start. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private static AppPasswordView shownPassword(AppDriver app) throws InterruptedException {
        // The view is looked up from the decor view because it overlays the current screen; the
        // lookup then waits for it to become visible.
        AppPasswordView view = AppDriver.find(app.activity.getWindow().getDecorView(), AppPasswordView.class);
        app.runUntil(() -> view.getVisibility() == View.VISIBLE);
        return view;
    }

    /** Types the texts into the shown fields in their order, and taps the button. */
    private static void enter(AppDriver app, AppPasswordView view, String... texts) throws InterruptedException {
        int[] fields = {R.id.txt_password, R.id.txt_password_new, R.id.txt_password_confirm};
        // i walks the three field ids and j walks the texts, so a hidden field is skipped and
        // takes no text. On unlock only txt_password is visible, so a single text goes there. The
        // caller passes no more texts than there are visible fields.
        for (int i = 0, j = 0; j < texts.length; i++) {
            if (view.findViewById(fields[i]).getVisibility() == View.VISIBLE) {
                ((EditText) view.findViewById(fields[i])).setText(texts[j++]);
            }
        }
        view.findViewById(R.id.btn_done).performClick();
        app.wait(500);
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String hash(AppDriver app, String password) throws Exception {
        // Tests compare the stored preference with this hash of the expected text, so what is
        // stored is the hash and never the typed password.
        return new CryptoHelper(app.activity).hashString(password);
    }

    private static String stored(AppDriver app) {
        return PreferencesHelper.getInstance(app.activity).getString("PREF_KEY_APP_PASSWORD");
    }

    @Test
    public void theFirstStartSetsAPasswordThatKeepsTheRule() throws Exception {
        AppDriver app = AppDriver.launch();
        AppPasswordView view = shownPassword(app);
        // Both attempts are rejected, the first with str_807 and the mismatched pair with str_805,
        // and neither stores a password.
        enter(app, view, "abcdefghij", "abcdefghij");
        assertEquals(app.activity.getString(R.string.str_807), ShadowToast.getTextOfLatestToast());
        enter(app, view, "abcd12345", "abcd12346");
        assertEquals(app.activity.getString(R.string.str_805), ShadowToast.getTextOfLatestToast());
        assertEquals("", stored(app));

        app.toConnectPage("abcd12345");
        assertEquals(hash(app, "abcd12345"), stored(app));
    }

    @Test
    public void theNextStartOpensWithThePasswordOnly() throws Exception {
        // The first launch stores the password. The second launch finds it, so it shows the
        // str_147 title and asks for the one password only.
        AppDriver.launch().toConnectPage("abcd12345");
        AppDriver app = AppDriver.launch();
        AppPasswordView view = shownPassword(app);
        assertEquals(app.activity.getString(R.string.str_147), ((TextView) view.findViewById(R.id.txt_title)).getText().toString());
        enter(app, view, "abcd00000");
        // A wrong password raises the str_319 alert and leaves the view open.
        assertEquals(app.activity.getString(R.string.str_319), alert());
        assertEquals(View.VISIBLE, view.getVisibility());
        enter(app, view, "abcd12345");
        app.runUntil(() -> app.screen() instanceof PumpConnectPage && view.getVisibility() == View.GONE);
    }

    @Test
    public void fiveWrongPasswordsLockTheEntryFor30Seconds() throws Exception {
        AppDriver.launch().toConnectPage("abcd12345");
        AppDriver app = AppDriver.launch();
        AppPasswordView view = shownPassword(app);
        // Five wrong entries, "abcd00000" through "abcd00004".
        for (int i = 0; i < 5; i++) {
            enter(app, view, "abcd0000" + i);
        }
        // The sixth entry starts the lockout, even with the right password.
        enter(app, view, "abcd12345");
        // While the entry is locked, the field is disabled and the title changes from str_147;
        // waiting 31 s goes past the 30 s lock.
        assertFalse(view.findViewById(R.id.txt_password).isEnabled());
        assertNotEquals(app.activity.getString(R.string.str_147), ((TextView) view.findViewById(R.id.txt_title)).getText().toString());
        app.wait(31000);
        enter(app, view, "abcd12345");
        app.runUntil(() -> app.screen() instanceof PumpConnectPage && view.getVisibility() == View.GONE);
    }

    @Test
    public void thePasswordIsChangedFromTheSettings() throws Exception {
        AppDriver app = AppDriver.launch().toConnectPage("abcd12345").connectPump(PumpStandIn.install()).settings();
        app.tap("Biometric unlock").tap("Change app password");
        AppPasswordView view = shownPassword(app);
        // A wrong current password gets str_817. A right current password with a new pair that
        // does not match gets str_816, and the old hash stays stored. Only the full right entry
        // replaces it.
        enter(app, view, "wrong12345", "efgh67890", "efgh67890");
        assertEquals(app.activity.getString(R.string.str_817), alert());
        enter(app, view, "abcd12345", "efgh67890", "efgh67899");
        assertEquals(app.activity.getString(R.string.str_816), alert());
        assertEquals(hash(app, "abcd12345"), stored(app));
        enter(app, view, "abcd12345", "efgh67890", "efgh67890");
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(hash(app, "efgh67890"), stored(app));
    }

    /** MainActivity reads the host clock, which the test moves on while the app is away. */
    @Test
    @Config(instrumentedPackages = "com.lormenix.anydana.MainActivity")
    public void theAppLocksAfterTenMinutesAway() throws Exception {
        AppDriver app = AppDriver.launch().toConnectPage("abcd12345");
        AppPasswordView view = AppDriver.find(app.activity.getWindow().getDecorView(), AppPasswordView.class);
        // The nine-minute absence leaves the view hidden. The next ten-minute absence, measured on
        // its own, shows it.
        away(app, Duration.ofMinutes(9));
        assertEquals(View.GONE, view.getVisibility());
        away(app, Duration.ofMinutes(10));
        assertEquals(View.VISIBLE, view.getVisibility());
        enter(app, view, "abcd12345");
        assertEquals(View.GONE, view.getVisibility());
    }

    /** Wrong entries before an unlock do not count against the next one. */
    @Test
    @Config(instrumentedPackages = "com.lormenix.anydana.MainActivity")
    public void theRightPasswordClearsTheWrongEntriesBeforeIt() throws Exception {
        AppDriver app = AppDriver.launch().toConnectPage("abcd12345");
        AppPasswordView view = AppDriver.find(app.activity.getWindow().getDecorView(), AppPasswordView.class);
        // After four wrong entries and then the right one, the next lock allows one wrong entry
        // followed by the right one. If the earlier four still counted, the right entry would be
        // the sixth, which starts the lockout in the five-wrong test.
        away(app, Duration.ofMinutes(10));
        for (int i = 0; i < 4; i++) {
            enter(app, view, "abcd0000" + i);
        }
        enter(app, view, "abcd12345");
        away(app, Duration.ofMinutes(10));
        enter(app, view, "abcd00009");
        enter(app, view, "abcd12345");
        assertEquals(View.GONE, view.getVisibility());
    }

    private static void away(AppDriver app, Duration time) throws InterruptedException {
        // Pausing, advancing the clock, then resuming stands for the user leaving the app. The
        // wait lets the work started by the resume run.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        ShadowSystemClock.advanceBy(time);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);
        app.wait(500);
    }

    private static void press(AppDriver app, View keypad, String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            // Character.digit with radix 16 maps '0'–'9' and 'a'–'f' to 0–15, so "1235" taps
            // txt_key_1, txt_key_2, txt_key_3 and txt_key_5.
            keypad.findViewById(app.activity.getResources().getIdentifier("txt_key_" + Character.digit(c, 16), "id",
                    app.activity.getPackageName())).performClick();
        }
        app.wait(500);
    }

    @Test
    public void theEasyModeAsksForThePumpPasswordBeforeASuspend() throws Exception {
        PumpStandIn pump = PumpStandIn.install();
        // On model 10 in easy mode, Suspend followed by Yes brings up the pump-password keypad.
        pump.model = 10;
        pump.easyMode = true;
        AppDriver app = AppDriver.launch().toConnectPage("abcd12345").connectPump(pump);
        app.wait(1000);
        app.tap("Suspend").tap("Yes");
        PasswordView keypad = AppDriver.find(app.activity.getWindow().getDecorView(), PasswordView.class);
        app.runUntil(() -> keypad.getVisibility() == View.VISIBLE);
        press(app, keypad, "1235");
        // A wrong code raises the str_319 alert and the pump stays unsuspended.
        assertEquals(app.activity.getString(R.string.str_319), alert());
        assertFalse(pump.suspended);
        press(app, keypad, "1234");
        app.runUntil(() -> pump.suspended && keypad.getVisibility() == View.GONE);
    }

    @Test
    public void theEncryptedPumpIsPairedWithTheKeysItShows() throws Exception {
        PumpStandIn pump = PumpStandIn.install();
        pump.encrypted = true;
        AppDriver app = AppDriver.launch().toConnectPage("abcd12345").selectPump(pump);
        PairingKeyView keypad = AppDriver.find(app.activity.getWindow().getDecorView(), PairingKeyView.class);
        app.runUntil(() -> keypad.getVisibility() == View.VISIBLE);
        String[] keys = pump.shownKeys();
        press(app, keypad, keys[0]);
        // The second key, keeping its first six characters and ending in "00", is rejected with
        // the str_809 toast and the keypad stays. Both keys are then entered again from the first.
        press(app, keypad, keys[1].substring(0, 6) + "00");
        assertEquals(app.activity.getString(R.string.str_809), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.GONE, keypad.getVisibility());
        press(app, keypad, keys[0]);
        press(app, keypad, keys[1]);
        // Waits until the main screen has filled in the battery text, which the pump reports as
        // 80%.
        app.runUntil(() -> app.screen() instanceof MainScreen && ((TextView) app.screen().findViewById(R.id.txt_battery)).length() > 0);
        assertEquals("80%", ((TextView) app.screen().findViewById(R.id.txt_battery)).getText().toString());
    }
}
