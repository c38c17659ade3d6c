package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.bluetooth.packet.DataPacket;
import app.bluetooth.packet.StatusPacket;
import app.packet.ArrayPacket101;
import app.packet.ArrayPacket102;
import app.packet.ArrayPacket103;
import app.packet.ArrayPacket104;
import app.packet.ValuePacket99;
import app.screen.ScreenNavigator;
import codec.tags.TaggedCodec;
import easypopup.EasyModePopup;
import easypopup.LocationPopup;
import util.PrefsHelper;

/**
 * The settings menu and the screens it leads to, with the pump played by a PumpManager that keeps
 * what the screens send and answers through the same callbacks as the real link.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private RecordingPump pump;
    private MainActivity activity;
    private ScreenNavigator navigator;

    /** Keeps every command instead of sending it. */
    private static class RecordingPump extends PumpManager {
        final List<TaggedCodec> sent = new ArrayList<>();

        RecordingPump(Context context) {
            super(context);
        }

        @Override
        public void sendCommand(TaggedCodec packet) {
            sent.add(packet);
        }
    }

    @Before
    public void start() throws Exception {
        pump = new RecordingPump(RuntimeEnvironment.getApplication());
        setPump(pump);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        Field current = MainActivity.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        navigator = (ScreenNavigator) current.get(activity);
    }

    @After
    public void stop() throws Exception {
        setPump(null);
    }

    private static void setPump(PumpManager manager) throws Exception {
        Field instance = PumpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private TaggedCodec last() {
        return pump.sent.get(pump.sent.size() - 1);
    }

    private void reply(TaggedCodec packet) throws Exception {
        Method notify = PumpManager.class.getDeclaredMethod("notifyMessageReceived", TaggedCodec.class);
        notify.setAccessible(true);
        notify.invoke(pump, packet);
        idle(1000);
    }

    private BaseScreen open(AppResources.Screen screen) {
        navigator.showScreenWithData(screen, null, null, BaseScreen.Direction.NONE, null);
        idle(600);
        return navigator.getVisibleView();
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        idle(600);
    }

    /** Bolus settings from the menu: the status read fills the page, the save sends the edits. */
    @Test
    public void bolusSettingsSaveSendsTheEditedValues() throws Exception {
        BaseScreen menu = open(AppResources.Screen.v_Setting);
        assertTrue(menu instanceof SettingPage);
        click(menu, R.id.menu_bolus);
        assertTrue(last() instanceof StatusPacket);
        // extended off, calculator mode 0, missed-bolus alarms 1 and 3 on, four time windows
        reply(TaggedCodec.create(bytes(0xB2, 0x50, 0, 0, 5, 7, 0, 9, 30, 12, 0, 13, 0, 18, 0, 19, 0, 22, 0, 23, 30)));
        BaseScreen page = navigator.getVisibleView();
        assertTrue(page instanceof BolusSettingPage);

        page.findViewById(R.id.cw_extended_bolus).findViewById(R.id.switch_onoff).performClick();
        page.findViewById(R.id.cw_missed_bolus_2).findViewById(R.id.switch_onoff).performClick();
        click(page, R.id.img_titlebase_right);
        click(activity.getCurrentView(), R.id.btn_left);

        DataPacket sent = (DataPacket) last();
        assertArrayEquals(bytes(1, 0, 7, 7, 0, 9, 30, 12, 0, 13, 0, 18, 0, 19, 0, 22, 0, 23, 30), sent.encode());
        // The reply carries only its result; the page keeps the values it sent and closes.
        reply(TaggedCodec.create(bytes(0xB2, 0x51, 0)));
        assertEquals(7, StatusPacket.lastField4);
        assertTrue(navigator.getVisibleView() instanceof SettingPage);
    }

    private static int[] rates(int base) {
        int[] rates = new int[24];
        for (int i = 0; i < 24; i++) {
            rates[i] = base + i;
        }
        return rates;
    }

    /** Answers the basal page's reads: active profile, limits, then the four profiles. */
    private void answerBasalReads(int activeProfile) throws Exception {
        assertTrue(last() instanceof ValuePacket99);
        ValuePacket99 number = new ValuePacket99();
        number.setValue(activeProfile);
        number.markDone();
        reply(number);
        assertTrue(last() instanceof ArrayPacket103);
        ArrayPacket103 limits = new ArrayPacket103();
        limits.setPrimaryValue(3000);
        limits.setSecondaryValue(10);
        limits.setEntries(rates(100 * activeProfile));
        limits.markDone();
        reply(limits);
        for (int i = 0; i < 4; i++) {
            assertEquals(i, ((ArrayPacket101) last()).getCode());
            ArrayPacket101 profile = new ArrayPacket101(i);
            profile.setEntries(rates(100 * i));
            profile.markDone();
            reply(profile);
        }
    }

    /** Raises hour 0 of a profile by one step and saves it through the confirm dialog. */
    private void editFirstHour(BaseScreen basal, int profile) {
        View item = ((ViewGroup) basal.findViewById(R.id.lay_basal_list)).getChildAt(profile);
        click(item, R.id.txt_edit);
        BaseScreen editor = navigator.getVisibleView();
        assertTrue(editor instanceof BasalEditView);
        View plus = editor.findViewById(R.id.img_basalrate_plus);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        click(editor, R.id.img_titlebase_right);
        click(activity.getCurrentView(), R.id.btn_left);
    }

    /** A stored profile is saved into its own slot; the active one goes out as the current rates. */
    @Test
    public void basalProfileEditIsSentAsItsProfilePacket() throws Exception {
        BaseScreen basal = open(AppResources.Screen.v_Setting_Basal);
        assertTrue(basal instanceof BasalSettingsView);
        answerBasalReads(1);

        editFirstHour(basal, 2);
        int[] edited = rates(200);
        edited[0] += 10;
        assertArrayEquals(new ArrayPacket102(2, edited).encode(), ((ArrayPacket102) last()).encode());
        reply(TaggedCodec.create(bytes(0xB2, 0x66, 0)));
        assertTrue(navigator.getVisibleView() instanceof BasalSettingsView);
        answerBasalReads(1);

        editFirstHour(basal, 1);
        edited = rates(100);
        edited[0] += 10;
        assertArrayEquals(new ArrayPacket104(edited).encode(), ((ArrayPacket104) last()).encode());
    }

    /** Voice support and the popup position are chosen in their popups from the menu. */
    @Test
    public void voiceSupportAndPopupPositionAreStored() {
        BaseScreen menu = open(AppResources.Screen.v_Setting);
        click(menu, R.id.menu_voice);
        View popup = activity.getCurrentView();
        assertTrue(popup instanceof EasyModePopup);
        popup.findViewById(R.id.lay_mode4).performClick();
        click(popup, R.id.btn_left);
        assertEquals(1, PrefsHelper.getInstance(activity).getInt("PREF_KEY_VOICE_SUPPORT"));

        click(menu, R.id.menu_popup_location);
        popup = activity.getCurrentView();
        assertTrue(popup instanceof LocationPopup);
        popup.findViewById(R.id.lay_popuplocation_bottom).performClick();
        click(popup, R.id.btn_left);
        assertFalse(PrefsHelper.getInstance(activity).getBooleanWithDefault("PREF_KEY_POPUP_LOCATION", true));
    }
}
