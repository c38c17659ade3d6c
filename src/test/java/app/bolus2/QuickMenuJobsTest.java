/*
 * Drives the standard main screen's quick menu under Robolectric with a PumpStandIn. Items are
 * chosen from the "ADD MENU" popup, tapped by their QUICK_MENU key, and checked for the screen or
 * popup they raise. opens always returns to MainScreen, so each add in a test starts from the same
 * place. mark reads a grid cell's selection mark by asking the adapter for a new cell view. The
 * chosen items are kept as a JSON array under PREF_KEY_SEL_QUICK_MENU, which the delete test reads
 * directly.
 */
package app.bolus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;

import app.bolus.popup.BolusCalculationPopup;
import app.review.DailyTotalView;
import app.screen.MainScreen;
import app.settings.BolusCfSettingView;
import app.settings.BolusRateSettingView;
import app.settings.DeviceTimeView;
import app.settings.UserOptionSettingView;
import standin.PumpStandIn;
import util.PrefsHelper;

/**
 * The standard main menu's quick items, from the start with the pump stand-in: each is chosen from the add list,
 * opens what it names, and is deleted again.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickMenuJobsTest {
    private PumpStandIn pump;
    private AppDriver app;

    private void connect() throws Exception {
        app = AppDriver.launch().toConnectPage("start12345");
        pump = PumpStandIn.install();
        app.connectPump(pump);
    }

    // Adds the item of that title from the add list and taps it.
    private void add(String title, String key) throws InterruptedException {
        add(title);
        // The result of menu(key) is asserted, so an item that did not reach the main menu fails
        // at this step.
        assertTrue(app.menu(key));
        app.wait(1500);
    }

    /**
     * Only chooses the item in the add popup, without tapping it on the main menu; the
     * two-argument add does that tap too.
     */
    private void add(String title) throws InterruptedException {
        app.menu("ADD MENU");
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.tapIn(app.activity.getCurrentView(), title);
    }

    private void opens(String title, String key, Class<? extends BaseScreen> screen) throws InterruptedException {
        add(title, key);
        // Waits for the expected screen class and also for no overlay, so back is pressed only
        // once the screen has finished opening.
        app.runUntil(() -> screen.isInstance(app.screen()) && !app.activity.isOverlayShowing());
        app.activity.onBackPressed();
        app.runUntil(() -> app.screen() instanceof MainScreen);
        app.wait(1000);
    }

    @Test
    public void theSettingItemsOpenTheirScreens() throws Exception {
        connect();

        opens("CIR/CF setting", "QUICK_MENU_03", BolusCfSettingView.class);
        opens("Bolus rate setting", "QUICK_MENU_04", BolusRateSettingView.class);
        opens("Time", "QUICK_MENU_21", DeviceTimeView.class);
        opens("User options", "QUICK_MENU_22", UserOptionSettingView.class);
        // This item raises a popup rather than a screen, so it is checked through getCurrentView
        // and no back is pressed.
        add("Bolus calculation", "QUICK_MENU_01");

        app.runUntil(() -> app.activity.getCurrentView() instanceof BolusCalculationPopup);
    }

    @Test
    public void aReviewItemOpensItsReviewAfterReadingThePumpHistory() throws Exception {
        connect();

        add("Daily total", "QUICK_MENU_07");

        app.runUntil(() -> app.screen() instanceof DailyTotalView);
    }

    @Test
    public void aBasalTypeItemShowsTheTypeInUseAndSelectsItsOwn() throws Exception {
        connect();
        // Added items start at grid position 6, as the Refill in the delete test shows, so Type A
        // sits at 6 and Type B at 7. Before "Yes" the mark is on Type A; afterwards activeProfile
        // is 1 and the mark has moved to Type B.
        add("Type A");
        add("Type B", "QUICK_MENU_17");
        assertEquals(View.VISIBLE, mark(6));
        assertEquals(View.GONE, mark(7));

        app.tapIn(app.activity.getCurrentView(), "Yes");
        app.wait(1500);

        assertEquals(1, pump.activeProfile);
        assertEquals(View.GONE, mark(6));
        assertEquals(View.VISIBLE, mark(7));
    }

    // The selection mark of the grid item at that position.
    private int mark(int position) {
        GridView grid = AppDriver.find(app.screen(), GridView.class);
        // Passing null as convertView makes the adapter build a fresh cell from its current data,
        // so the mark reflects the latest state without a layout pass.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.img_sel).getVisibility();
    }

    @Test
    public void aLongPressShowsTheDeleteMarksOfTheQuickItems() throws Exception {
        connect();
        add("Refill");
        GridView grid = AppDriver.find(app.screen(), GridView.class);
        // After Refill is added, the first stored entry carries the key QUICK_MENU_08.
        assertEquals("QUICK_MENU_08", new JSONArray(PrefsHelper.getInstance(app.activity).getString("PREF_KEY_SEL_QUICK_MENU")).getJSONObject(0).getString("key"));

        // The long press goes straight to the grid's listener at position 6, the added Refill
        // cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 6, 6);
        app.wait(300);
        // Cell 0 is not an added item, so it shows no delete mark while the delete marks are on.
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_del).getVisibility());
        grid.getAdapter().getView(6, null, grid).findViewById(R.id.img_del).performClick();
        app.wait(300);

        // Deleting the only added item leaves an empty JSON array, and the grid is left with 7
        // cells.
        assertEquals("[]", PrefsHelper.getInstance(app.activity).getString("PREF_KEY_SEL_QUICK_MENU"));
        assertEquals(7, grid.getAdapter().getCount());
    }
}
