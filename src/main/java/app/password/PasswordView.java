/*
 * Shows a full-screen hexadecimal keypad that takes a 4-digit password and compares it with
 * AppResources.lastMessage. onClick turns taps into digits for onDigit, which calls verifyPassword
 * when the fourth digit arrives. A match hides the view. Each mismatch clears input and raises
 * failCount, and the fifth hides the view with a dialog. animateHide informs PasswordListeners
 * unless failCount has reached 5, and clears autoPassword afterwards. show or showWithMode resets
 * the fail count, binds keys, colors the body and speaks a mode-specific phrase once visible.
 */
package app.password;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import java.util.ArrayList;

import com.android.volley.RequestQueue;

import app.theme.DialogUtil;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import util.AnimatorUtils;
import util.BitmapUtils;
import util.DrawableUtils;
import util.PrefsHelper;

public class PasswordView extends FrameLayout implements View.OnClickListener {
    private Context context = null;
    private LinearLayout body = null;
    private int keyIds[] = null;
    private View dotViews[] = null;
    private TextView guideText;
    /**
     * Digits 0–15 in entry order, never more than 4; a match does not clear it, so presses during
     * the fade-out are ignored until show runs clearInput.
     */
    private ArrayList<Integer> inputDigits = new ArrayList<>();
    private ArrayList<PasswordListener> listeners;
    /**
     * Reset by each show; once it reaches 5, notifyListeners returns without calling anyone.
     */
    private int failCount = 0;
    private Handler handler = new Handler();
    /**
     * Set by showWithMode before show reads it, and cleared after each hide, once listeners have
     * been told.
     */
    boolean autoPassword = false;
    private RequestQueue analytics = null;


    public interface PasswordListener {
        void onPasswordEvent();
    }

    public interface PasswordCallbacks {
        void showPasswordView(boolean animate, boolean autoPassword);
        void addPasswordInputListener(PasswordListener listener);
        void removePasswordInputListener(PasswordListener listener);
    }

    public PasswordView(Context context) {
        super(context);
        initViews(context);
    }

    private Runnable authCheck = new Runnable() {
        @Override
        public void run() {
            analytics.cancelAll("AuthCheck");
            animateHide(false);
            for (int i = 0; i < keyIds.length; i++) {
                keyIds[i] = context.getResources().getIdentifier("txt_key_" + i, "id", context.getPackageName());
                findViewById(keyIds[i]).setOnClickListener(null);
            }
            findViewById(R.id.img_key_del).setOnClickListener(null);
        }
    };

    private void initViews(Context context) {
        this.context = context;
        View view = inflate(context, R.layout.widget_passwordview, null);
        addView(view, new FrameLayout.LayoutParams(-1, -1));
        view.setSoundEffectsEnabled(false);

        view.setOnClickListener(this);

        body = (LinearLayout)view.findViewById(R.id.lay_body);
        // Four dots, found by name as img_password_1 to img_password_4.
        dotViews = new View[4];
        for(int i=0; i<dotViews.length; i++) {
            int dotId = context.getResources().getIdentifier("img_password_" + (i + 1), "id", context.getPackageName());
            dotViews[i] = findViewById(dotId);
        }

        guideText = (TextView)findViewById(R.id.txt_guide);

        // 이 버튼들이 눌려지면, onClick()은 onDigit()을 호출한다.
        keyIds = new int[16];
        // Key ids are found as txt_key_0 to txt_key_15, so each key's position is the digit it
        // enters.
        for(int i=0; i<keyIds.length; i++) {
            keyIds[i] = context.getResources().getIdentifier("txt_key_"+i, "id", context.getPackageName());
            findViewById(keyIds[i]).setOnClickListener(this);
        }
        findViewById(R.id.img_key_del).setOnClickListener(this);

        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_0));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_1));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_2));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_3));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_4));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_5));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_6));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_7));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_8));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_9));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_10));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_11));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_12));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_13));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_14));
        DrawableUtils.applyPressedBackground(findViewById(R.id.txt_key_15));
    }

    // 비밀번호 입력이 4자리가 되면 입력한 비밀번호가 맞는지 확인하고 처리한다.
    private void verifyPassword() {
        // Shifts each digit into a 4-bit slot. Example: 0, 10, 3, 15 gives 0x0A3F, and
        // Integer.toHexString yields "a3f": lowercase and with no leading zeros, which is the form
        // lastMessage must take to match.
        int password = 0;
        for(int i=0; i<inputDigits.size(); i++) {
            password = password << 4;
            password += inputDigits.get(i) & 0xf;
        }
        String pass = Integer.toHexString(password);
        boolean passed = AppResources.lastMessage.equals(pass);
        if(passed) {
            // The password is saved and the dialog shown only when both auto-password mode and the
            // debug flag are on.
            if(autoPassword && AppResources.isDebug) {
                PrefsHelper.getInstance(context).put("PREF_KEY_AUTO_PASSWORD", pass);
                DialogUtil.showDialog(context, "", context.getString(R.string.str_803), null);
            }
            animateHide(true);
        }
        else {
            // Input is cleared before counting, so each failed attempt starts from empty dots.
            clearInput();

            // once the error count reaches 5, hide the view and show a dialog.
            failCount++;
            // On the fifth failure the fade-out ends with failCount already at 5, so
            // notifyListeners does nothing and no listener learns of this attempt.
            if(failCount >= 5) {
                animateHide(true);

                if(autoPassword) {
                    DialogUtil.showDialog(context, context.getString(R.string.str_282), context.getString(R.string.str_148), null);
                }
                else {
                    // Outside auto-password mode, a lockout also records user activity and tells
                    // PumpManager to disconnect and reset.
                    DialogUtil.showDialog(context, context.getString(R.string.str_042), context.getString(R.string.str_148), null);
                    MainActivity.markUserActivity();
                    PumpManager.getInstance(context).disconnectAndReset();
                }
            }
            else {
                // Below five failures the view stays open with the dots cleared, and only a dialog
                // is shown.
                DialogUtil.showDialog(context, null, context.getString(R.string.str_319), null);
            }
        }
    }


    private void onDigit(int num) {
        // Delete on an empty list does nothing, not even a dot refresh.
        if(num == -1) {
            if(inputDigits.size() > 0) {
                this.inputDigits.remove(inputDigits.size() - 1);
                updateDots();
            }
        }
        else {
            if(inputDigits.size() < 4) {
                inputDigits.add(num);
                updateDots();

                // Exactly the fourth digit starts verification; the size check above means it
                // cannot run again until input is cleared.
                if(inputDigits.size() == 4) {
                    verifyPassword();
                }
            }
        }
    }

    // dotViews의 alpha 갱신
    public void updateDots() {
        // Example: with two digits entered, dots 1–2 are at alpha 1 and dots 3–4 at 0.2.
        for(int i=0; i<dotViews.length; i++) {
            dotViews[i].setAlpha(i < inputDigits.size() ? 1f : 0.2f);
        }
    }

    public void hide(boolean animate) {
        if(getVisibility() == VISIBLE) {
            animateHide(animate);
        }
    }

    private void notifyListeners() {
        // With no listeners registered, a warning is logged and nothing else happens.
        if(listeners == null || listeners.size() == 0) {
            Log.w("PasswordView", "등록된 리스너가 없음");
            return;
        }
        if(failCount >= 5)
            return;
        Log.e("PasswordView", "count = " + listeners.size());
        for(PasswordListener listener : listeners)
            listener.onPasswordEvent();
    }

    public void clearInput() {
        inputDigits.clear();
        updateDots();
    }

    private void bindKeys() {
        // Called from show so that the keys again have this view as their click listener before
        // input is accepted.
        for(int i=0; i<keyIds.length; i++) {
            this.keyIds[i] = context.getResources().getIdentifier("txt_key_"+i, "id", context.getPackageName());
            findViewById(keyIds[i]).setOnClickListener(this);
        }
        findViewById(R.id.img_key_del).setOnClickListener(this);
    }

    public boolean isAutoPassword() {
        return autoPassword;
    }

    // 창을 숨길 때 호출되는 메소드. 숨기고, 리스너에 알린다.
    private void animateHide(boolean animate) {

        // The status bar is recolored before the hide begins, whether or not it is animated.
        applyStatusBar();
        if(animate) {
            setVisibility(VISIBLE);
            Animator animator1 = AnimatorUtils.alphaAnimator(this, 250, 1f, 0f);
            animator1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setAlpha(0f);
                    setVisibility(GONE);
                    // Listeners are called before autoPassword is cleared, so one that calls
                    // isAutoPassword during onPasswordEvent still sees the mode this view was
                    // shown in.
                    notifyListeners();

                    if(autoPassword)
                        autoPassword = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setAlpha(0f);
                    setVisibility(GONE);
                    notifyListeners();

                    if(autoPassword)
                        autoPassword = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator1.start();
        }
        else {
            // Without animation, hiding, notifying and clearing the mode all happen within this
            // call.
            setAlpha(0f);
            setVisibility(GONE);
            notifyListeners();

            if(autoPassword)
                autoPassword = false;
        }
    }

    // 창을 보여주는 메소드.
    public void show(boolean animate) {
        // Each show allows five fresh attempts.
        failCount = 0;

        bindKeys();
        body.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
        animateShow(animate);
        clearInput();

        // The guide text is shown only in auto-password mode; showWithMode sets the flag before
        // calling here.
        guideText.setVisibility(autoPassword ? VISIBLE : GONE);
    }

    public void showWithMode(boolean animate, boolean autoPasswordMode) {
        // This is the only shown place that sets the mode; calling show directly keeps whatever
        // value autoPassword already has.
        autoPassword = autoPasswordMode;
        show(animate);
    }

    private void animateShow(boolean animate) {
        if(animate) {
            setVisibility(VISIBLE);
            // Starting from alpha 0 avoids a frame at full opacity before the fade-in.
            setAlpha(0f);
            final Animator animator = AnimatorUtils.alphaAnimator(this, 250, 0f, 1f);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setAlpha(1f);
                    setVisibility(VISIBLE);

                    // The spoken phrase depends on autoPassword, read when the animation ends
                    // rather than when it started.
                    SpeechPlayer.getInstance(context).speakQueued(autoPassword ? "자동 비밀번호 설정" : "비밀번호 화면", 1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setAlpha(1f);
                    setVisibility(VISIBLE);

                    SpeechPlayer.getInstance(context).speakQueued(autoPassword ? "자동 비밀번호 설정" : "비밀번호 화면", 1);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
        else {
            setAlpha(1f);
            setVisibility(VISIBLE);

            SpeechPlayer.getInstance(context).speakQueued(autoPassword ? "자동 비밀번호 설정" : "비밀번호 화면", 1);
        }
    }

    private void applyStatusBar() {
        // The status bar gets the theme color darkened toward black by 0.2, set through
        // BaseActivity when possible, else directly on the window for API 21 and above.
        int bgColor = Color.parseColor(ThemeColors.getInstance(context).mainColor);
        int statusBarColor = BitmapUtils.blendColors(bgColor, Color.BLACK, 0.2f);
        if(context instanceof BaseActivity) {
            ((BaseActivity)context).setStatusBarColor(statusBarColor);
        } else if(context instanceof Activity && Build.VERSION.SDK_INT >= 21) {
            ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            ((Activity)context).getWindow().setStatusBarColor(statusBarColor);
        }
    }

    public void addListener(PasswordListener listener) {
        // The list is created on first use, and duplicates are skipped so a listener is called
        // once per event.
        if(listeners == null)
            listeners = new ArrayList<>();
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(PasswordListener listener) {
        if(listeners != null && listeners.size() > 0)
            listeners.remove(listener);
    }

    @Override
    public void onClick(View v) {
        // Delete is -1, and a key's position in keyIds is its digit; taps on the background match
        // no id and are ignored.
        if(v.getId() == R.id.img_key_del) {
            onDigit(-1);    // is delete?
        }
        else {
            for(int i=0; i<keyIds.length; i++) {
                if(keyIds[i] == v.getId())
                    onDigit(i);
            }
        }
    }
}
