package app.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lormenix.anydana.chain.R;

/**
 * 알림 다이얼로그를 표시하는 유틸리티 클래스
 */
public class DialogUtil {

    /**
     * 기본 버튼(str_088) 하나만 있는 다이얼로그 표시
     *
     * @param context 다이얼로그를 표시할 Context
     * @param title 다이얼로그 제목 (null 가능)
     * @param message 다이얼로그 메시지
     * @param listener 버튼 클릭 리스너
     */
    public static void showDialog(Context context, String title, String message,
            DialogInterface.OnClickListener listener) {
        String okLabel = context.getString(R.string.str_088);
        showDialogWithButton(context, title, message, okLabel, listener);
    }

    /**
     * 커스텀 버튼 레이블로 다이얼로그 표시
     *
     * @param context 다이얼로그를 표시할 Context
     * @param title 다이얼로그 제목 (null 가능)
     * @param message 다이얼로그 메시지 (R.string.str_262이면 음성 메시지를 easy_voice_password_init으로 대체)
     * @param buttonLabel 버튼 레이블
     * @param listener 버튼 클릭 리스너
     */
    public static void showDialogWithButton(Context context, String title, String message,
            String buttonLabel, DialogInterface.OnClickListener listener) {
        // A null title speaks only the message. Otherwise title and message are joined with a
        // newline.
        String speechText = (title == null) ? message : title + "\n" + message;

        // str_262 메시지일 경우 음성 메시지 변경
        if (message.equals(context.getString(R.string.str_262))) {
            // The match is against str_262 in the current locale, so only that exact text triggers
            // the replacement.
            speechText = context.getString(R.string.easy_voice_password_init);
        }

        // speakText flushes any current speech and stays silent unless the pump is synced and
        // voice support is on. The dialog is shown either way.
        SpeechPlayer.getInstance(context).speakText(speechText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonLabel, listener);
        builder.show();
    }
}
