package app.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;

import app.theme.CryptoHelper;
import app.theme.PreferencesHelper;
import util.PrefsHelper;

/**
 * The three overlays of MainActivity: the app password (set, change, unlock, lockout), the pump
 * password keypad and the pairing-key keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {
    private MainActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        // The helper keeps its preferences across tests.
        PreferencesHelper.getInstance(activity).putValue("PREF_KEY_APP_PASSWORD", "");
    }

    @After
    public void stop() {
        PreferencesHelper.getInstance(activity).putValue("PREF_KEY_APP_PASSWORD", "");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AppPasswordView appPassword(int mode, String... inputs) {
        AppPasswordView view = find(activity.getWindow().getDecorView(), AppPasswordView.class);
        activity.showPasswordPrompt(false, mode);
        int[] fields = mode == 0 ? new int[]{R.id.txt_password, R.id.txt_password_confirm}
                : mode == 1 ? new int[]{R.id.txt_password, R.id.txt_password_new, R.id.txt_password_confirm}
                : new int[]{R.id.txt_password};
        for (int i = 0; i < inputs.length; i++) {
            ((EditText) view.findViewById(fields[i])).setText(inputs[i]);
        }
        return view;
    }

    private void done(AppPasswordView view) {
        view.findViewById(R.id.btn_done).performClick();
        idle(400);
    }

    private String hash(String password) throws Exception {
        return new CryptoHelper(activity).hashString(password);
    }

    private String stored() {
        return PreferencesHelper.getInstance(activity).getString("PREF_KEY_APP_PASSWORD");
    }

    @Test
    public void appPasswordIsSetOnlyByTheRuleAndUnlocksTheApp() throws Exception {
        AppPasswordView view = appPassword(0, "abcdefghij", "abcdefghij");
        done(view);
        assertEquals("", stored());
        view = appPassword(0, "abcd12345", "abcd12346");
        done(view);
        assertEquals("", stored());
        view = appPassword(0, "abcd12345", "abcd12345");
        done(view);
        assertEquals(hash("abcd12345"), stored());
        assertEquals(View.GONE, view.getVisibility());

        activity.addPasswordListener(() -> events.add("dismissed"));
        view = appPassword(2, "abcd00000");
        done(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        view = appPassword(2, "abcd12345");
        done(view);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, events.size());
    }

    @Test
    public void changeNeedsTheOldPasswordAndANewOne() throws Exception {
        PreferencesHelper.getInstance(activity).putValue("PREF_KEY_APP_PASSWORD", hash("abcd12345"));
        AppPasswordView view = appPassword(1, "wrong1234x", "efgh67890", "efgh67890");
        done(view);
        assertEquals(hash("abcd12345"), stored());
        view = appPassword(1, "abcd12345", "abcd12345", "abcd12345");
        done(view);
        assertEquals(hash("abcd12345"), stored());
        view = appPassword(1, "abcd12345", "efgh67890", "efgh67890");
        done(view);
        assertEquals(hash("efgh67890"), stored());
    }

    @Test
    public void fiveWrongEntriesLockTheUnlockFor30Seconds() throws Exception {
        PreferencesHelper.getInstance(activity).putValue("PREF_KEY_APP_PASSWORD", hash("abcd12345"));
        AppPasswordView view = null;
        for (int i = 0; i < 5; i++) {
            view = appPassword(2, "abcd0000" + i);
            done(view);
        }
        // The sixth entry starts the lockout, even with the right password.
        view = appPassword(2, "abcd12345");
        done(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(view.findViewById(R.id.txt_password).isEnabled());
        assertNotEquals(activity.getString(R.string.str_147), ((TextView) view.findViewById(R.id.txt_title)).getText().toString());

        idle(31000);
        assertTrue(view.findViewById(R.id.txt_password).isEnabled());
        ((EditText) view.findViewById(R.id.txt_password)).setText("abcd12345");
        done(view);
        assertEquals(View.GONE, view.getVisibility());
    }

    private void press(View keypad, String digits) {
        for (char c : digits.toCharArray()) {
            int key = Character.digit(c, 16);
            keypad.findViewById(activity.getResources().getIdentifier("txt_key_" + key, "id", activity.getPackageName())).performClick();
        }
        idle(400);
    }

    @Test
    public void pumpPasswordMatchesTheHandshakeValue() {
        PasswordView view = find(activity.getWindow().getDecorView(), PasswordView.class);
        activity.addPasswordInputListener(() -> events.add("password"));
        AppResources.lastMessage = "1a2f";
        activity.showPasswordView(false, false);

        press(view, "1a2e");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(events.isEmpty());
        press(view, "1A2F");
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, events.size());
    }

    @Test
    public void pairingKeyNeedsTheXorCheckByte() {
        PairingKeyView view = find(activity.getWindow().getDecorView(), PairingKeyView.class);
        activity.addPairingDismissListener(() -> events.add("paired"));
        activity.showPairingKey(false);

        press(view, "010203040506");
        assertEquals(View.VISIBLE, view.findViewById(R.id.lay_pairing_key2).getVisibility());
        press(view, "0A0B0C0B");
        assertEquals(activity.getString(R.string.str_809), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.lay_pairing_key1).getVisibility());
        assertTrue(events.isEmpty());

        press(view, "010203040506");
        press(view, "0A0B0C0A");
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, events.size());
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3, 4, 5, 6}, Base64.DEFAULT),
                PrefsHelper.getInstance(activity).getString("PREF_KEY_PAIRING_KEY"));
    }
}
