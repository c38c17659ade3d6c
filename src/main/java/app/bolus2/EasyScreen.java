/*
 * Base class for the easy-mode screens. It keeps the navigator view and the MainScreen router that
 * subclasses use to open sub-screens, and declares the title and back-key hooks each screen
 * supplies. openEasyMain picks the easy main screen when the pump reports synced, and the standard
 * main screen otherwise.
 */
package app.bolus2;

import android.speech.tts.TextToSpeech;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.SpeechPlayer;

public abstract class EasyScreen extends BaseScreen {
    protected ScreenNavigator store;
    protected MainScreen router;
    protected String reqKey;

    public EasyScreen(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity);
        this.store = store;
        this.router = router;
    }

    public void logAndClose() {
        logger.logDebug(tag, "mReqKey = " + reqKey);
        router.refreshTopInfo();
    }

    public abstract String getTopTitle();

    /**
     * Default does nothing; EasyBasalScreen overrides it to remove its title listener.
     */
    public void onHidden() {
    }

    public boolean openEasyMain() {
        // Only the synced path speaks, and QUEUE_ADD appends the announcement after any current
        // speech instead of cutting it off. The router's result is returned unchanged.
        boolean b = PumpManager.getInstance(context).isSynced();
        if (b)
            SpeechPlayer.getInstance(context).speakQueued(SpeechPlayer.getStringResource(R.string.easy_voice_screen_main), TextToSpeech.QUEUE_ADD);
        return router.showSubScreen(b ? AppResources.SubScreen.v_Sub_Easy_Main : AppResources.SubScreen.v_Sub_Main, BaseScreen.Direction.IN_RIGHT_SYNC, null);
    }

    public abstract boolean isBackEnabled();
}
