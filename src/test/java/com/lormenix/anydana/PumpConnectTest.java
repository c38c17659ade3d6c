/*
 * Runs the pump link from the connect page through MainActivity against a PumpStandIn. It covers
 * pairing and the main screen's values, a user disconnect, reconnecting to the stored pump, a lost
 * link and a damaged reply. Every test starts from paired(), which passes the app password,
 * installs a pump with one bolus record and connects to it; the pump comes back through a
 * one-element array so a test can change it later. disconnectMessage reads Robolectric's latest
 * AlertDialog, which tells a link that ended on its own from one the user ended.
 */
package com.lormenix.anydana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lormenix.anydana.chain.R;

import app.screen.MainScreen;
import app.screen.PumpConnectPage;
import popup.OkCancelDialog;
import standin.PumpStandIn;

/**
 * The pump link jobs from the start, through MainActivity with the pump stand-in: select and pair, reconnect,
 * disconnect, a lost link, and a damaged reply.
 */
@RunWith(RobolectricTestRunner.class)
public class PumpConnectTest {

    private static String text(AppDriver app, int id) {
        return ((TextView) app.screen().findViewById(id)).getText().toString();
    }

    // A pump whose clock says 10:30, with a 2 U bolus at 9:30, selected and paired.
    private static AppDriver paired(PumpStandIn[] pump) throws Exception {
        AppDriver app = AppDriver.launch().toConnectPage("start12345");
        pump[0] = PumpStandIn.install();
        // record runs while the clock reads 9:30, and the clock moves to 10:30 only after it.
        pump[0].setClock(9, 30);
        pump[0].record(2, 0x80, 200);
        pump[0].setClock(10, 30);
        return app.connectPump(pump[0]);
    }

    private static void disconnect(AppDriver app) throws InterruptedException {
        app.menu("DISCONNECT");
        app.runUntil(() -> app.activity.getCurrentView() instanceof OkCancelDialog);
        // btn_left confirms the OkCancelDialog, and the wait then ends on the connect page.
        app.activity.getCurrentView().findViewById(R.id.btn_left).performClick();
        app.runUntil(() -> app.screen() instanceof PumpConnectPage);
    }

    // The pump's disconnect message, or null when none shows.
    private static String disconnectMessage() {
        // getLatestAlertDialog is null when no alert was shown in the test, and that is the null
        // this method passes on.
        ShadowAlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog == null ? null : dialog.getTitle() + ": " + dialog.getMessage();
    }

    @Test
    public void selectingThePumpPairsItAndTheMainScreenShowsItsStatus() throws Exception {
        PumpStandIn[] pump = new PumpStandIn[1];
        AppDriver app = paired(pump);

        assertTrue(app.screen() instanceof MainScreen);
        assertEquals("ABC12345DE", text(app, R.id.txt_connect_device));
        assertEquals("80%", text(app, R.id.txt_battery));
        assertEquals("300U", text(app, R.id.txt_reservoir_rate));
        assertEquals("0.80", text(app, R.id.txt_basal_rate));
        assertEquals("10.40", text(app, R.id.txt_daily_delivery_rate));
        assertEquals("1.50", text(app, R.id.txt_active_insulin_value));
        assertEquals("2.00", text(app, R.id.txt_last_bolus));
        // Pairing must have set the pump's passkey, which theStoredPumpReconnectsWithItsPasskey
        // relies on.
        assertTrue(pump[0].passkey >= 0);
    }

    @Test
    public void disconnectingReturnsToTheConnectPageWithoutAMessage() throws Exception {
        AppDriver app = paired(new PumpStandIn[1]);

        disconnect(app);

        // After a user disconnect the connect page still names the stored pump and no alert is
        // shown.
        assertEquals("ABC12345DE", text(app, R.id.txt_connectdevice));
        assertNull(disconnectMessage());
    }

    @Test
    public void theStoredPumpReconnectsWithItsPasskey() throws Exception {
        PumpStandIn[] pump = new PumpStandIn[1];
        AppDriver app = paired(pump);
        disconnect(app);
        // Changing the reservoir while disconnected proves the values are read again on reconnect:
        // 12000 shows as 120U instead of the 300U seen at pairing.
        pump[0].reservoir = 12000;

        app.reconnectPump();

        assertEquals("120U", text(app, R.id.txt_reservoir_rate));
    }

    @Test
    public void aLostLinkReturnsToTheConnectPageWithItsMessage() throws Exception {
        PumpStandIn[] pump = new PumpStandIn[1];
        AppDriver app = paired(pump);
        app.wait(1500);

        pump[0].loseLink();
        app.runUntil(() -> app.screen() instanceof PumpConnectPage);
        app.wait(500);

        // A link that ends on its own leaves this alert, unlike disconnect().
        assertEquals("Pump disconnected: The pump is not connected.", disconnectMessage());
    }

    @Test
    public void aDamagedReplyIsDroppedAndTheUnansweredRequestEndsTheLink() throws Exception {
        PumpStandIn[] pump = new PumpStandIn[1];
        AppDriver app = paired(pump);
        app.wait(1500);

        pump[0].garbleNextReply = true;
        // This broadcast triggers a request to the pump, and that request gets the garbled reply.
        app.activity.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
        app.wait(4000);
        // After 4 s the main screen is still up, so the damaged reply was dropped rather than
        // ending the link; only later does the unanswered request end it.
        assertTrue(app.screen() instanceof MainScreen);
        app.runUntil(() -> app.screen() instanceof PumpConnectPage);
        app.wait(500);

        assertEquals("Pump disconnected: The pump is not connected.", disconnectMessage());
    }
}
