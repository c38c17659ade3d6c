/*
 * Serves notices from a local NoticeServer whose URL the app reads from the notice.server system
 * property. It checks that the intro shows a notice once per id, that the start still reaches the
 * connect page when the server is down, and that the settings list shows the notices newest first
 * and expands one. The property is set before each test and cleared after it, with the server
 * stopped, so no test sees another test's server.
 */
package com.lormenix.anydana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.chain.R;

import app.password.AppPasswordView;
import app.screen.PumpConnectPage;
import app.settings.NoticeListScreen;
import popup.NoticeDialog;
import standin.NoticeServer;
import standin.PumpStandIn;

/** The server notices: the intro's notice shown once per id, and the notice list from the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private NoticeServer server;

    @Before
    public void startServer() throws Exception {
        server = new NoticeServer();
        System.setProperty("notice.server", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("notice.server");
        server.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the intro until it shows a notice or asks for the app password; gives the notice's title, or null. */
    private static String introNotice(AppDriver app) throws InterruptedException {
        // The password view is looked up once before the wait, so the condition only reads its
        // visibility; a null title from this method means the intro went on to the password
        // without showing a notice.
        AppPasswordView password = AppDriver.find(app.activity.getWindow().getDecorView(), AppPasswordView.class);
        app.runUntil(() -> app.activity.getCurrentView() instanceof NoticeDialog
                || password.getVisibility() == View.VISIBLE);
        View popup = app.activity.getCurrentView();
        return popup instanceof NoticeDialog ? text(popup, R.id.txt_title) : null;
    }

    @Test
    public void introShowsEachNewNoticeOnce() throws Exception {
        server.add(7, "Maintenance", "2024-05-01", "The service pauses tonight.");
        AppDriver app = AppDriver.launch();
        assertEquals("Maintenance", introNotice(app));
        // "Don't show again", and the start goes on
        app.activity.getCurrentView().findViewById(R.id.btn_right).performClick();
        app.toConnectPage("start12345");

        // A new launch after id 7 was dismissed must reach the password with no notice; id 8 then
        // shows, so the mark applies per id and not to all notices.
        assertNull(introNotice(AppDriver.launch()));

        server.add(8, "New version", "2024-06-01", "Version 3.1 is out.");
        assertEquals("New version", introNotice(AppDriver.launch()));
    }

    @Test
    public void introGoesOnWhenTheServerCannotBeReached() throws Exception {
        // Stopping the server before launch makes the notice fetch fail, and the intro must still
        // hand over to the password and the connect page.
        server.stop();
        AppDriver app = AppDriver.launch().toConnectPage("start12345");
        assertTrue(app.screen() instanceof PumpConnectPage);
    }

    @Test
    public void noticeListShowsTheNoticesAndOpensOne() throws Exception {
        AppDriver app = AppDriver.launch().toConnectPage("start12345");
        // The notices are added only after the intro has passed, so they first appear in the list.
        server.add(1, "Welcome", "2024-05-01", "Thank you for using the app.");
        server.add(2, "Maintenance", "2024-06-01", "The service pauses tonight.");
        app.connectPump(PumpStandIn.install()).settings();
        app.screen().findViewById(R.id.menu_notice).performClick();
        // The list fills only after the server answers, so the wait also requires both rows, not
        // just the screen.
        app.runUntil(() -> app.screen() instanceof NoticeListScreen
                && ((RecyclerView) app.screen().findViewById(R.id.recycler_view)).getChildCount() == 2);

        RecyclerView list = app.screen().findViewById(R.id.recycler_view);
        assertEquals(View.GONE, app.screen().findViewById(R.id.lay_nodata).getVisibility());
        // Notice 2, added last, is row 0 and notice 1 is row 1.
        View newest = list.getChildAt(0);
        assertEquals("Maintenance", text(newest, R.id.expand_title));
        assertEquals("Welcome", text(list.getChildAt(1), R.id.expand_title));

        newest.findViewById(R.id.lay_expand).performClick();
        // 500 ms lets the expand finish before the expandable part is read.
        app.wait(500);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.expandable_layout).getVisibility());
        assertEquals("2024-06-01", text(newest, R.id.notice_date));
        assertEquals("The service pauses tonight.", text(newest, R.id.notice_content));
    }
}
