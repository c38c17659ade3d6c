/*
 * Drives a first start of MainActivity under Robolectric to the pump connect page and checks three
 * things: that page, the pump list opened from it with Bluetooth off, and a classic Bluetooth pump
 * reported by a discovery broadcast. Each test begins with startToConnectPage, which marks
 * biometrics as available, launches the app, asserts the intro, passes the app password and hands
 * back the ScreenNavigator. Screen changes and broadcasts run on Robolectric's paused main looper,
 * so each click or broadcast is followed by idling that looper before the visible view is read.
 */
package com.lormenix.anydana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import com.lormenix.anydana.chain.R;

import app.screen.DeviceListView;
import app.screen.IntroView;
import app.screen.PumpConnectPage;
import app.screen.ScreenNavigator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Starts the app as a user would on a first start and returns its navigator on the pump
     * connect page: intro, first app password, biometric offer declined.
     */
    private static ScreenNavigator startToConnectPage() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The biometric manager's shadow already reports that it can authenticate when the launch
        // happens, so the app sees that from its first screen.
        AppDriver app = AppDriver.launch();
        assertTrue(app.screen() instanceof IntroView);
        // toConnectPage gives back an AppDriver, but only its navigator is kept, and every later
        // click goes through the navigator's visible view.
        return app.toConnectPage("start12345").navigator;
    }

    @Test
    public void introSetsTheAppPasswordThenShowsThePumpConnectPage() throws Exception {
        ScreenNavigator navigator = startToConnectPage();

        View page = navigator.getVisibleView();
        assertEquals(page.getContext().getString(R.string.str_002),
                ((TextView) page.findViewById(R.id.txt_connectstate)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_selectdevice).getVisibility());
    }

    @Test
    public void thePumpListOpensAndClosesWithBluetoothOff() throws Exception {
        ScreenNavigator navigator = startToConnectPage();
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // With BLE scans not always available and the adapter disabled, neither kind of scan can
        // run, yet the list must still open and close.
        bluetooth.setBleScanAlwaysAvailable(false);
        bluetooth.setEnabled(false);

        navigator.getVisibleView().findViewById(R.id.btn_selectdevice).performClick();
        // One second of looper time lets the screen change, including its transition, run to its
        // end before the visible view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(navigator.getVisibleView() instanceof DeviceListView);
        navigator.getVisibleView().findViewById(R.id.img_titlebase_left).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(navigator.getVisibleView() instanceof PumpConnectPage);
    }

    @Test
    public void pumpListShowsAClassicPumpFoundByDiscovery() throws Exception {
        ScreenNavigator navigator = startToConnectPage();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        navigator.getVisibleView().findViewById(R.id.btn_selectdevice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(navigator.getVisibleView() instanceof DeviceListView);
        // The adapter is left enabled here, so opening the list must have started classic
        // discovery, and the ACTION_FOUND broadcast below only reaches a list that is listening
        // for it.
        assertTrue(adapter.isDiscovering());

        BluetoothDevice pump = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pump).setName("ABC12345DE");
        // BluetoothClass is built through ReflectionHelpers because its int constructor is not
        // public.
        shadowOf(pump).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 1292)));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pump));
        // idle() delivers the queued broadcast without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = navigator.getVisibleView().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built from the adapter with no convertView instead of read from the
        // ListView's children, so the check does not wait on a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ABC12345DE", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(list.getContext().getString(R.string.str_223),
                ((TextView) row.findViewById(R.id.txt_subtitle)).getText().toString());
    }
}
