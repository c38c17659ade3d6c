package com.lormenix.anydana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;

import com.lormenix.anydana.chain.R;

import app.password.AppPasswordView;
import app.screen.DeviceListView;
import app.screen.IntroView;
import app.screen.PumpConnectPage;
import app.screen.ScreenNavigator;
import app.theme.PreferencesHelper;
import util.PrefsHelper;
import popup.OkCancelDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void useThisRunsPreferences() {
        // The helpers keep the preferences of the test that made them.
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
    }

    /**
     * Runs the main looper in 100 ms steps (background work gets real time in between) until done.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Starts the app as a user would on a first start and returns its navigator on the pump
     * connect page: intro, first app password, biometric offer declined.
     */
    private static ScreenNavigator startToConnectPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        ScreenNavigator navigator = find(root, ScreenNavigator.class);
        assertTrue(navigator.getVisibleView() instanceof IntroView);

        // After the permission check the notice fetch fails (no server), and the first start asks
        // for a new app password.
        AppPasswordView passwordView = find(root, AppPasswordView.class);
        runUntil(() -> passwordView.getVisibility() == View.VISIBLE);
        ((EditText) passwordView.findViewById(R.id.txt_password)).setText("start12345");
        ((EditText) passwordView.findViewById(R.id.txt_password_confirm)).setText("start12345");
        passwordView.findViewById(R.id.btn_done).performClick();

        // On a first start with biometrics the user is offered biometric sign-in, and declines.
        runUntil(() -> activity.getCurrentView() instanceof OkCancelDialog);
        activity.getCurrentView().findViewById(R.id.btn_right).performClick();

        runUntil(() -> navigator.getVisibleView() instanceof PumpConnectPage);
        // lets the page fade in and the dialog go before the user taps on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return navigator;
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
    public void pumpListShowsAClassicPumpFoundByDiscovery() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ScreenNavigator navigator = startToConnectPage();

        navigator.getVisibleView().findViewById(R.id.btn_selectdevice).performClick();
        runUntil(() -> navigator.getVisibleView() instanceof DeviceListView);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice pump = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pump).setName("ABC12345DE");
        shadowOf(pump).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 1292)));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pump));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = navigator.getVisibleView().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ABC12345DE", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(list.getContext().getString(R.string.str_223),
                ((TextView) row.findViewById(R.id.txt_subtitle)).getText().toString());
    }
}
