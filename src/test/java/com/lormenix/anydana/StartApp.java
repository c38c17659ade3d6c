/*
 * Walks a first start under Robolectric with a local notice server and a PumpStandIn, printing a
 * description of each screen reached (intro, notice, connect page, main screen) and saving a
 * numbered picture of it. NATIVE graphics mode makes Robolectric draw real pixels for those
 * pictures.
 */
package com.lormenix.anydana;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.lormenix.anydana.chain.R;

import app.screen.IntroView;
import popup.NoticeDialog;
import standin.NoticeServer;
import standin.PumpStandIn;

/**
 * The start command (README): launches the app under Robolectric as on a phone's first start, prints each screen
 * that shows and saves a picture of it in target/start/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    /**
     * Counts pictures so that file names sort in screen order, such as 1-IntroView.png for the
     * first.
     */
    private int shots;

    private void show(AppDriver app) throws Exception {
        File file = new File("target/start", ++shots + "-" + app.screen().getClass().getSimpleName() + ".png");
        app.screenshot(file);
        System.out.println("SCREEN " + app.describe() + "\n  picture: " + file.getPath());
    }

    @Test
    public void start() throws Exception {
        // The notice server's stand-in on a free port of this machine, holding one notice.
        NoticeServer notices = new NoticeServer();
        notices.add(1, "Welcome", "2024-05-01", "Thank you for using the app. New notices show here once.");
        System.setProperty("notice.server", notices.url());
        AppDriver app = AppDriver.launch();
        // The intro and notice steps run only when the launch opens on IntroView.
        if (app.screen() instanceof IntroView) {
            show(app);
            // The intro shows the notice; the user picks "Don't show again".
            app.runUntil(() -> app.activity.getCurrentView() instanceof NoticeDialog);
            show(app);
            app.activity.getCurrentView().findViewById(R.id.btn_right).performClick();
        }
        // The password comes from the start.password system property when it is given, else
        // start12345.
        app.toConnectPage(System.getProperty("start.password", "start12345"));
        show(app);
        // The pump's stand-in is in range: the user selects it, confirms the passkey and reaches the main screen.
        app.connectPump(PumpStandIn.install());
        show(app);
    }
}
