/*
 * Drives the app's main activity under Robolectric as a user would: it launches it from a clean
 * state, gets through the password intro, connects a PumpStandIn and finds and taps views by their
 * shown text. Every step runs the main looper forward in 100 ms slices of the app's clock, with
 * short real sleeps so background threads can catch up. runUntil polls a condition between slices
 * and fails the test after 30 s of the app's time. The navigator, looked up once when the driver
 * is built, tells screen() which page is visible. Popups are reached through
 * activity.getCurrentView(), which tap and describe check first.
 */
package com.lormenix.anydana;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleGattManager;
import com.lormenix.danar.util.BluetoothService;
import com.lormenix.danar.util.PacketManager;
import com.lormenix.danar.util.PumpManager;
import com.lormenix.danar.util.PumpSyncController;

import app.bluetooth.BluetoothGattManager;
import app.password.AppPasswordView;
import app.screen.DeviceListView;
import app.screen.MainScreen;
import app.screen.PumpConnectPage;
import app.screen.ScreenNavigator;
import app.settings.SettingPage;
import app.theme.PreferencesHelper;
import cgm.ble.CgmBleManager;
import menu.MenuItem2;
import net.selladex.HttpClientProvider;
import popup.OkCancelDialog;
import standin.PumpStandIn;
import util.PrefsHelper;

/**
 * Drives MainActivity under Robolectric the way a user does: the start command (StartApp) and the tests that go
 * through MainActivity use it.
 */
public class AppDriver {
    /**
     * The activity this driver steers; other drivers launched later build their own, and this
     * one's views remain usable.
     */
    public final MainActivity activity;
    public final ScreenNavigator navigator;

    private AppDriver(MainActivity activity) {
        this.activity = activity;
        // Looks up the window's navigator once; screen() depends on it.
        this.navigator = find(activity.getWindow().getDecorView(), ScreenNavigator.class);
    }

    /** Grants the runtime permissions as a user would, with location and Bluetooth on, and launches the app. */
    public static AppDriver launch() {
        // The preference helpers are singletons that would keep an earlier run's context.
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "instance", null);
        // Both helpers are reset before the activity is built, so the new activity creates fresh
        // instances for its own context.
        ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
        // So is the notice client, which reads the notice.server setting once.
        HttpClientProvider client = ReflectionHelpers.getStaticField(HttpClientProvider.class, "instance");
        if (client != null) {
            // Stops the old client before dropping the instance, so its work does not carry over
            // into the next run.
            client.getClient().stop();
        }
        ReflectionHelpers.setStaticField(HttpClientProvider.class, "instance", null);
        // And the pump, sensor and xDrip links', which hold the last run's context and handlers.
        for (Class<?> link : new Class<?>[]{PumpManager.class, BleGattManager.class, BluetoothService.class,
                PacketManager.class, PumpSyncController.class, CgmBleManager.class, BluetoothGattManager.class}) {
            // Each listed class is assumed to keep its singleton in a static field named
            // "instance"; setStaticField fails if one does not.
            ReflectionHelpers.setStaticField(link, "instance", null);
        }
        // The file provider keeps the last run's folders.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its start-up checks see every permission as
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup() takes the activity through create, start and resume before the driver looks up
        // its views.
        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Runs the tasks posted during start-up before the first test step.
        driver.idle();
        return driver;
    }

    public void idle() {
        // Runs only the main-looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on for the given time, with real time for background threads in between. */
    public void wait(int millis) throws InterruptedException {
        // Rounds up to whole 100 ms slices: 500 gives 5 slices, 250 gives 3 (300 ms), 0 gives
        // none. An int argument picks this method over Object.wait(long).
        for (int i = 0; i < millis; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time, so threads outside the main looper can deliver their results before the
            // next slice.
            Thread.sleep(10);
        }
    }

    /** Runs the app in 100 ms steps until done holds, for at most 30 s of the app's time. */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        // Checks before each slice, so a condition that already holds costs no time; 300 slices of
        // 100 ms make the 30 s limit.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            wait(100);
        }
        // Checks once more after the loop, so a timeout fails the test here instead of later.
        assertTrue(done.getAsBoolean());
    }

    public BaseScreen screen() {
        // Reflects whatever page the navigator shows now, so hold no reference across navigation.
        return navigator.getVisibleView();
    }

    /** The first start: the intro asks for a new app password, then offers biometrics, which is declined. */
    public AppDriver toConnectPage(String password) throws InterruptedException {
        AppPasswordView passwordView = find(activity.getWindow().getDecorView(), AppPasswordView.class);
        // On a later start with a password already set, the app may go straight to the connect
        // page, and both cases are accepted.
        runUntil(() -> passwordView.getVisibility() == View.VISIBLE || screen() instanceof PumpConnectPage);
        if (passwordView.getVisibility() == View.VISIBLE) {
            ((EditText) passwordView.findViewById(R.id.txt_password)).setText(password);
            ((EditText) passwordView.findViewById(R.id.txt_password_confirm)).setText(password);
            passwordView.findViewById(R.id.btn_done).performClick();
            // The biometrics offer may or may not appear, so either it or the connect page ends
            // the wait.
            runUntil(() -> activity.getCurrentView() instanceof OkCancelDialog || screen() instanceof PumpConnectPage);
            if (activity.getCurrentView() instanceof OkCancelDialog) {
                // btn_right declines the biometrics offer.
                activity.getCurrentView().findViewById(R.id.btn_right).performClick();
            }
        }
        // Reached in both branches, so the method always ends on the connect page.
        runUntil(() -> screen() instanceof PumpConnectPage);
        // Lets the connect page finish settling before the next step clicks on it.
        wait(1000);
        return this;
    }

    /** On the connect page: selects the pump in the device list, confirms the passkey, and waits for the main screen
     * to show the pump's status. */
    public AppDriver connectPump(PumpStandIn pump) throws InterruptedException {
        selectPump(pump);
        // A classic pump has no passkey.
        if (pump.classic == null) {
            runUntil(() -> activity.getCurrentView() instanceof OkCancelDialog);
            // btn_left accepts the passkey the dialog shows.
            activity.getCurrentView().findViewById(R.id.btn_left).performClick();
        }
        return toMainScreen();
    }

    /** On the connect page: selects the pump in the device list. */
    public AppDriver selectPump(PumpStandIn pump) throws InterruptedException {
        screen().findViewById(R.id.btn_selectdevice).performClick();
        runUntil(() -> screen() instanceof DeviceListView);
        ListView list = screen().findViewById(R.id.listview);
        // The list fills as scanning finds devices, so rows are read only once one shows.
        runUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter rather than from the list's children, so rows
            // scrolled out of view are checked too.
            View row = list.getAdapter().getView(i, null, list);
            if (pump.name.equals(((TextView) row.findViewById(R.id.txt_title)).getText().toString())) {
                // Clicks every row whose title matches the pump's name; with no match nothing is
                // clicked, and the later waits fail.
                row.performClick();
            }
        }
        return this;
    }

    /** On the connect page: connects to the stored pump and waits for the main screen to show its status. */
    public AppDriver reconnectPump() throws InterruptedException {
        screen().findViewById(R.id.btn_connect).performClick();
        return toMainScreen();
    }

    /** Taps the item with the given key in the menu grid that shows, such as "DISCONNECT" on the main menu. */
    public boolean menu(String key) {
        // Searches from the visible page and returns false when no visible grid offers the key.
        return menu(screen(), key);
    }

    private static boolean menu(View view, String key) {
        // Every item in the grid's adapter must be a MenuItem2, or the cast throws.
        if (view instanceof GridView && view.isShown()) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (key.equals(((MenuItem2) grid.getAdapter().getItem(i)).getKey())) {
                    // Passes the position as both position and id, and returns whatever
                    // performItemClick reports.
                    return grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                }
            }
        }
        // Descends into children when this view is not a visible grid or offers no match, so
        // nested grids are searched depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (menu(((ViewGroup) view).getChildAt(i), key)) {
                return true;
            }
        }
        return false;
    }

    private AppDriver toMainScreen() throws InterruptedException {
        // The status request chain has run once the battery shows and the progress message has gone.
        runUntil(() -> screen() instanceof MainScreen && ((TextView) screen().findViewById(R.id.txt_battery)).length() > 0
                && !activity.isOverlayShowing() && !activity.isPopupShowing());
        return this;
    }

    /** On the main screen: opens the settings list with the top-right button. */
    public AppDriver settings() throws InterruptedException {
        screen().findViewById(R.id.img_top_right).performClick();
        runUntil(() -> screen() instanceof SettingPage);
        // Gives the settings list time to load before it is tapped.
        wait(1000);
        return this;
    }

    /** Taps what shows the text (the nearest clickable view that holds it; in the popup when one shows), and lets the
     * app run on a little. */
    public AppDriver tap(String text) throws InterruptedException {
        // While a popup shows, only its views are searched, so texts on the page behind it cannot
        // be tapped.
        return tapIn(activity.getCurrentView() != null ? activity.getCurrentView() : activity.getWindow().getDecorView(), text);
    }

    /** Taps what shows the text inside within, such as "+0.50" on one up/down control or "Stop" on the popup. */
    public AppDriver tapIn(View within, String text) throws InterruptedException {
        View view = shown(within, text);
        // On failure, the message lists every text on screen to show what was there instead.
        assertTrue("no \"" + text + "\" in " + describe(), view != null);
        while (!view.isClickable()) {
            // Climbs to the nearest clickable ancestor, since labels inside rows are usually not
            // clickable themselves.
            view = (View) view.getParent();
        }
        view.performClick();
        // Gives the app time to react before the next step.
        wait(300);
        return this;
    }

    private static View shown(View view, String text) {
        // isShown also checks the ancestors, so a whole hidden subtree is skipped.
        if (!view.isShown()) {
            return null;
        }
        // Needs an exact match of the whole text, and returns the first match in depth-first
        // order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible screen's name and the texts it shows, with the popup or overlay on top of it. */
    public String describe() {
        // Starts with the page's class name, so a failure message shows which page was open.
        StringBuilder text = new StringBuilder(screen().getClass().getSimpleName());
        View popup = activity.getCurrentView();
        if (popup != null) {
            text.append(" + ").append(popup.getClass().getSimpleName());
        }
        // Reads from the window's root, so popup and overlay texts come after the page's, in tree
        // order.
        texts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // Stops at any view that is not VISIBLE, INVISIBLE included, so nothing under it is
        // listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text goes on its own line indented by two spaces, which is why tests match runs
            // such as "A\n  B" for texts that follow one another.
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Draws the whole window into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Searches depth first in pre-order, including view itself, returns the first match, or null
     * when none is found.
     */
    public static <T extends View> T find(View view, Class<T> type) {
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
}
