package app.bolus2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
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
import com.lormenix.anydana.widget.PopupUpDownController;
import com.lormenix.danar.util.PumpManager;

import app.bluetooth.packet.BeaconPacket;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.StatusPacket2;
import app.bluetooth.packet.ValuePacket;
import app.bolus.BolusController;
import app.bolus.popup.BolusInjectionPopup;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.QuickMenuAdapter;
import codec.tags.TaggedCodec;
import control.BolusDeliveryStatus;
import util.PrefsHelper;

/**
 * The bolus jobs driven through their screens and popups, with the pump's replies handed to
 * PumpManager and its requests caught in place of the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class BolusFlowsTest {
    private final List<TaggedCodec> sent = new ArrayList<>();
    private MainActivity activity;
    private ScreenNavigator navigator;
    private MainScreen main;

    @Before
    public void start() throws Exception {
        Field instance = PumpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new PumpManager(RuntimeEnvironment.getApplication()) {
            @Override
            public void sendCommand(TaggedCodec packet) {
                sent.add(packet);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        Field current = MainActivity.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        navigator = (ScreenNavigator) current.get(activity);
        navigator.showScreen(AppResources.Screen.v_Main, BaseScreen.Direction.NONE, null);
        idle(500);
        main = (MainScreen) navigator.getVisibleView();
    }

    @After
    public void restorePumpManager() throws Exception {
        Field instance = PumpManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A reply of family 0xB2 whose bytes from offset 2 on are given. */
    private void reply(int tag, int... fields) throws Exception {
        byte[] bytes = new byte[32];
        bytes[0] = (byte) 0xB2;
        bytes[1] = (byte) tag;
        for (int i = 0; i < fields.length; i++) {
            bytes[2 + i] = (byte) fields[i];
        }
        notifyReply(TaggedCodec.create(bytes));
    }

    private void notifyReply(TaggedCodec packet) throws Exception {
        Method notify = PumpManager.class.getDeclaredMethod("notifyMessageReceived", TaggedCodec.class);
        notify.setAccessible(true);
        notify.invoke(PumpManager.getInstance(activity), packet);
        idle(500);
    }

    /** The last request of that class; the main screen's header requests go out in between. */
    private TaggedCodec last(Class<? extends TaggedCodec> type) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (type.isInstance(sent.get(i))) {
                return sent.get(i);
            }
        }
        return null;
    }

    private View popup() {
        return activity.getCurrentView();
    }

    private void click(int id) {
        popup().findViewById(id).performClick();
        idle(500);
    }

    private void chooseListItem(int index) {
        ((ViewGroup) popup().findViewById(R.id.lay_listselct_addroot)).getChildAt(index).performClick();
        idle(500);
    }

    private void setPicker(int id, int value) {
        ((PopupUpDownController) popup().findViewById(id)).setValue(value);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private void tapMenu(EasyScreen screen, int position) {
        GridView grid = screen.findViewById(R.id.gridview);
        grid.performItemClick(null, position, position);
        idle(500);
    }

    /** Profile reply: result 0, breakfast, preset 2.00 U, maximum 15.00 U, step 0.50 U. */
    private void replyProfile() throws Exception {
        reply(0x40, 0, 1, 200, 0, 0, 0, 0, 0, 0xDC, 0x05, 50);
    }

    /** Clock reply: 2024-03-05 10:30:00. */
    private void replyClock() throws Exception {
        reply(0x70, 24, 3, 5, 10, 30, 0);
    }

    @Test
    public void quickMenuSavesTheItemsAddedAndDeleted() throws Exception {
        QuickMenuScreen quick = (QuickMenuScreen) main.createSubScreen(AppResources.SubScreen.v_Sub_Main);
        QuickMenuAdapter adapter = (QuickMenuAdapter) ((GridView) quick.findViewById(R.id.gridview)).getAdapter();
        // The six main items, then the item that adds.
        assertEquals(7, adapter.getCount());
        assertEquals("ADD MENU", adapter.getItem(6).getKey());

        tapMenu(quick, 6);
        chooseListItem(4);
        JSONArray saved = new JSONArray(PrefsHelper.getInstance(activity).getString("PREF_KEY_SEL_QUICK_MENU"));
        assertEquals(1, saved.length());
        assertEquals("QUICK_MENU_05", saved.getJSONObject(0).getString("key"));
        assertEquals("QUICK_MENU_05", adapter.getItem(6).getKey());

        // A long press shows the delete marks; the main items have none.
        ((GridView) quick.findViewById(R.id.gridview)).getOnItemLongClickListener().onItemLongClick(null, null, 6, 6);
        idle(100);
        assertEquals(View.GONE, adapter.getView(0, null, null).findViewById(R.id.img_del).getVisibility());
        View item = adapter.getView(6, null, null);
        assertEquals(View.VISIBLE, item.findViewById(R.id.img_del).getVisibility());
        item.findViewById(R.id.img_del).performClick();
        assertEquals("[]", PrefsHelper.getInstance(activity).getString("PREF_KEY_SEL_QUICK_MENU"));
        assertEquals(7, adapter.getCount());
    }

    @Test
    public void bolusCalculationLogsCarbsAndGlucoseThenStartsTheStepRoundedDose() throws Exception {
        tapMenu((EasyScreen) main.createSubScreen(AppResources.SubScreen.v_Sub_Main), 0);
        BolusSubMenuView bolusMenu = (BolusSubMenuView) main.createSubScreen(AppResources.SubScreen.v_Sub_Bolus);
        tapMenu(bolusMenu, 1);
        assertTrue(last(ProfilePacket.class) != null);
        replyProfile();
        // BG 180 mg/dL, 45 g, target 100, CIR 10 g/U, CF 50, active insulin 0.47 U.
        reply(0x4B, 0, 180, 0, 45, 0, 100, 0, 10, 0, 50, 0, 47, 0, 0);

        // 80/50 + 45/10 - 0.47 = 5.63 U, cut to the 0.50 U step.
        assertEquals("5.50", ((TextView) popup().findViewById(R.id.txt_bolus)).getText().toString());
        assertEquals("1.60", ((TextView) popup().findViewById(R.id.txt_glucose)).getText().toString());
        click(R.id.btn_left);
        reply(0x50, 0, 0);
        click(R.id.btn_left);
        replyClock();
        assertArrayEquals(bytes(7, 24, 3, 5, 10, 30, 0, 67, 45, 0), last(BolusDeliveryStatus.class).encode());
        assertEquals(null, last(ValuePacket.class));
        reply(0xE0, 0);
        assertArrayEquals(bytes(6, 24, 3, 5, 10, 30, 0, 71, 180, 0), last(BolusDeliveryStatus.class).encode());
        reply(0xE0, 0);
        assertArrayEquals(bytes(0x26, 0x02, 0), last(ValuePacket.class).encode());

        reply(0x4A, 0);
        assertTrue(main.createSubScreen(AppResources.SubScreen.v_Sub_Bolus_Step3).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eachBolusKindSendsItsOwnCommand() throws Exception {
        BolusMenuView kinds = (BolusMenuView) main.createSubScreen(AppResources.SubScreen.v_Sub_Bolus_Step2);
        int[][] expected = {
                {0xF4, 0x01, 2},        // step: 5.00 U at 60 s/U
                {0x96, 0x00, 4},        // extended: 1.50 U over 2 h
                {0x64, 0x00, 0xC8, 0x00, 3}};  // dual: 1.00 U now, 2.00 U over 1.5 h
        List<Class<? extends TaggedCodec>> commands = Arrays.asList(ValuePacket.class, StatusPacket2.class, BeaconPacket.class);
        for (int kind = 0; kind < 3; kind++) {
            sent.clear();
            main.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step2, new BolusMenuView.BolusArgs(0), null, BaseScreen.Direction.NONE, null);
            idle(500);
            tapMenu(kinds, kind);
            reply(0x41, 0, 0);
            replyProfile();
            if (kind == 0) {
                setPicker(R.id.udc_bolusamount, 500);
                popup().findViewById(R.id.btn_60sec).performClick();
            } else if (kind == 1) {
                setPicker(R.id.udc_bolusamount, 150);
                setPicker(R.id.udc_timeperiod, 3);
            } else {
                setPicker(R.id.udc_step, 100);
                setPicker(R.id.udc_extend, 200);
                setPicker(R.id.udc_period, 2);
            }
            idle(100);
            click(R.id.btn_left);
            replyClock();
            for (int other = 0; other < 3; other++) {
                assertEquals(other == kind, last(commands.get(other)) != null);
            }
            assertArrayEquals(bytes(expected[kind]), last(commands.get(kind)).encode());
        }
    }

    /** The popup flow of the CGM screen: dual pattern, then the stop popup ended by completion. */
    @Test
    public void popupFlowSendsTheDualPatternInPumpOrderAndClosesOnCompletion() throws Exception {
        BolusController.getInstance(activity, navigator).startBolusMenu();
        idle(500);
        chooseListItem(0);
        reply(0x41, 0, 0);
        replyProfile();
        reply(0x50, 1, 0);
        chooseListItem(2);
        reply(0x41, 0, 0);
        replyProfile();
        setPicker(R.id.udc_step, 100);
        setPicker(R.id.udc_extend, 200);
        setPicker(R.id.udc_period, 2);
        idle(100);
        click(R.id.btn_left);
        assertArrayEquals(bytes(0x64, 0x00, 0xC8, 0x00, 3), last(BeaconPacket.class).encode());
        reply(0x48, 0);

        assertTrue(popup() instanceof BolusInjectionPopup);
        click(R.id.btn_stop);
        // The bolus ends while the stop popup asks.
        notifyReply(TaggedCodec.create(bytes(0xC3, 1, 0x64, 0)));
        idle(500);
        assertFalse(popup() instanceof BolusInjectionPopup);
        assertEquals(null, last(app.bluetooth.packet.EmptyPacketB.class));
    }
}
