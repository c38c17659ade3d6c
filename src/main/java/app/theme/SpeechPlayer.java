package app.theme;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;
import util.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 텍스트 음성 변환(TTS) 기능을 담당하는 싱글톤 클래스
 */
public class SpeechPlayer {

    /**
     * Created by the first getInstance call. That call's Context is kept for good, and contexts
     * passed later are ignored.
     */
    private static SpeechPlayer instance;  // 싱글톤 인스턴스

    private AudioManager audioManager;     // 오디오 제어
    private TextToSpeech tts;              // TTS 엔진
    private int savedVolume;               // 볼륨 복원용

    private Context context;
    private final String TAG = SpeechPlayer.class.getSimpleName();
    private boolean ready = false;
    private boolean pendingInit = false;   // TTS 초기화 대기 중 여부
    private final List<Runnable> pendingSpeech = new ArrayList<>();
    private boolean volumeRaised = false;

    private SpeechPlayer(Context context) {
        this.context = context;
        initTts();
    }

    /** TTS 초기화 */
    private void initTts() {
        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // The engine initialises asynchronously. ready stays false until onInit runs.
            tts = new TextToSpeech(context.getApplicationContext(), status -> onInit(status));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // 음성 시작 시 별도 처리 없음
                }

                @Override
                public void onDone(String utteranceId) {
                    if (audioManager == null) {
                        return;
                    }
                    // Restores the saved volume only if the stream is still at maximum, so a
                    // volume the user changed during speech is left alone.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                                AudioManager.FLAG_PLAY_SOUND);
                    }
                    volumeRaised = false;
                }

                @Override
                public void onError(String utteranceId) {
                    if (audioManager == null) {
                        return;
                    }
                    // Same restore rule as onDone.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                                AudioManager.FLAG_PLAY_SOUND);
                    }
                    volumeRaised = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 싱글톤 인스턴스 반환 */
    public static SpeechPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechPlayer(context);
        }
        return instance;
    }

    /** 문자열 리소스를 easy_voice_screen_format 형식으로 변환한 뒤 반환 */
    public static String getStringResource(int resId) {
        // Returns "" until getInstance has been called once.
        if (instance == null) return "";
        Context ctx = instance.context;
        return ctx.getString(R.string.easy_voice_screen_format, ctx.getString(resId));
    }

    /** 문자열을 easy_voice_screen_format 형식으로 변환하여 반환 (static 사용 시) */
    public static String formatScreenText(String name) {
        if (instance == null) return "";
        return instance.context.getString(R.string.easy_voice_screen_format, name);
    }

    /** TTS 엔진 초기화 완료 콜백 */
    private void onInit(int status) {
        Log.d(TAG, "onInit ::: status = " + status);
        // ready becomes true even when the status is ERROR. Later speech then goes to an engine
        // that never had setLanguage called.
        if (status != TextToSpeech.ERROR) {
            tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
        }
        ready = true;
        if (pendingInit) {
            pendingInit = false;
            for (Runnable r : pendingSpeech) {
                r.run();
            }
            pendingSpeech.clear();
        }
    }

    /** 즉시 음성 출력 (지연 없음) */
    private void speakNow(String text, int queueMode) {
        speak(text, queueMode);
    }

    /** 음성 출력 실행 */
    private void speak(String text, int queueMode) {
        // Every utterance raises the music stream to maximum. savedVolume is taken only while the
        // volume is not already raised, and restored by the progress listener or by stopSpeaking.
        if (!volumeRaised) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeRaised = true;
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                AudioManager.FLAG_PLAY_SOUND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // UtteranceProgressListener callbacks, which restore the volume, fire only for
            // utterances that have an id.
            String utteranceId = this.hashCode() + "";
            tts.speak(text, queueMode, null, utteranceId);
        } else {
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageID");
            tts.speak(text, queueMode, myHashAlarm);
        }
    }

    /** TTS 재생 중 여부 반환 */
    public boolean isSpeaking() {
        // Returns false before the engine is ready, even while speech is waiting.
        if (!ready) return false;
        if (tts == null) {
            initTts();
        }
        return tts != null && tts.isSpeaking();
    }

    /** QUEUE_FLUSH 모드로 텍스트 재생 */
    public void speakText(String text) {
        speakQueued(text, TextToSpeech.QUEUE_FLUSH);
    }

    /**
     * 지정한 큐 모드로 텍스트 재생
     *
     * @param text 읽을 텍스트
     * @param queueMode TextToSpeech.QUEUE_ADD 또는 TextToSpeech.QUEUE_FLUSH
     */
    public void speakQueued(String text, int queueMode) {
        // Nothing is spoken unless the pump reports synced and the voice-support preference is
        // non-zero.
        if (!PumpManager.getInstance(context).isSynced()) {
            return;
        }

        PrefsHelper prefs = PrefsHelper.getInstance(context);
        int voiceSupport = prefs.getInt("PREF_KEY_VOICE_SUPPORT");
        if (voiceSupport == 0) {
            return;
        }

        if (!ready) {
            pendingInit = true;
            pendingSpeech.add(() -> speakNow(text, queueMode));
            return;
        }
        // Only QUEUE_FLUSH interrupts current speech. QUEUE_ADD lets it finish.
        if (isSpeaking() && queueMode == TextToSpeech.QUEUE_FLUSH) {
            stopSpeaking();
        }

        // The Handler binds to the calling thread's Looper, so call this from a Looper thread.
        // Before ready, speech is held and replayed from onInit.
        Handler handler = new Handler();
        handler.postDelayed(() -> speakNow(text, queueMode), ready ? 0 : 250);
    }

    /** 음성 출력 중지 */
    public void stopSpeaking() {
        if (!isSpeaking()) return;

        tts.stop();
        volumeRaised = false;
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                    AudioManager.FLAG_PLAY_SOUND);
        }
    }
}
