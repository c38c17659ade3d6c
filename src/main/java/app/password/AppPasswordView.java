/*
 * Shows a full-screen overlay that sets, changes or checks the app password, which is stored as a
 * CryptoHelper hash in preferences under PREF_KEY_APP_PASSWORD. setupAndShow picks the mode, and
 * the mode decides which inputs are visible and what submit checks. The done button runs submit,
 * and when submit returns true the click falls through to dismiss. In checking mode an enabled
 * biometric prompt can also dismiss the view, and repeated wrong entries start a 31-second
 * countdown that disables input. dismiss fades the view out, restores the status bar colour and
 * calls onDismissed on every registered Listener.
 */
package app.password;

import android.animation.Animator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import app.theme.CryptoHelper;
import app.theme.DialogUtil;
import app.theme.PreferencesHelper;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import util.AddressUtils;
import util.AnimatorUtils;
import util.BitmapUtils;

public class AppPasswordView extends FrameLayout implements View.OnClickListener {
    /**
     * Log tag taken from the runtime class name, used when biometric lockout becomes permanent.
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * Kept from init and used for resources, preferences, dialogs and the
     * MainActivity/BiometricPrompt casts, so it must be the hosting activity.
     */
    private Context context = null;
    /**
     * Created on the first addListener call, so it stays null until a listener registers.
     */
    private ArrayList<Listener> listeners;
    private LinearLayout bodyLayout = null;
    private LinearLayout passwordLayout;
    private LinearLayout settingLayout;
    private TextView titleView;
    private EditText passwordInput;
    private EditText newPasswordInput;
    private EditText confirmInput;
    private Button bioAuthButton;
    private Button doneButton;
    private ImageView closeButton;
    /**
     * Drives setMode, clearInputs, submit, setInputEnabled and the speech announcements. Any value
     * other than 0 or 1 gets the checking layout, but submit only accepts 2.
     */
    private int mode = 0;  //0:초기설정  1:암호변경  2:암호입력
    /**
     * Counts wrong entries in mode 2. It is reset when a lockout countdown finishes or a correct
     * password is entered.
     */
    private int failCount = 0;
    /**
     * Guards showBiometricPrompt so a second prompt is not stacked while one is open. Every
     * authentication callback resets it.
     */
    private boolean promptShowing = false;

    public AppPasswordView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Returning false from onCreateActionMode stops the text action mode from starting, so the
     * password fields get no cut, copy or paste menu.
     */
    private ActionMode.Callback actionCallback = new android.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
        }
    };

    private void init(Context context) {
        this.context = context;

        // Inflated with a null parent and then added with MATCH_PARENT params, so the overlay
        // fills this FrameLayout.
        View v = View.inflate(context, R.layout.widget_app_password, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The click listener makes the root clickable, so taps on the backdrop are consumed here
        // instead of reaching views underneath. Sound is off so those taps stay silent.
        v.setSoundEffectsEnabled(false);
        v.setOnClickListener(this);

        bodyLayout = (LinearLayout) v.findViewById(R.id.lay_body);
        passwordLayout = (LinearLayout) v.findViewById(R.id.lay_password);
        titleView = (TextView) v.findViewById(R.id.txt_title);
        passwordInput = (EditText) v.findViewById(R.id.txt_password);
        settingLayout = (LinearLayout) v.findViewById(R.id.lay_setting);
        newPasswordInput = (EditText) v.findViewById(R.id.txt_password_new);
        confirmInput = (EditText) v.findViewById(R.id.txt_password_confirm);
        bioAuthButton = (Button) v.findViewById(R.id.btn_bioauth);
        bioAuthButton.setOnClickListener(this);
        doneButton = (Button) v.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        closeButton = (ImageView) v.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        passwordInput.setCustomSelectionActionModeCallback(actionCallback);
        newPasswordInput.setCustomSelectionActionModeCallback(actionCallback);
        confirmInput.setCustomSelectionActionModeCallback(actionCallback);

        // Context clicks and the insertion action mode callback exist only from API 23, so older
        // devices get only the selection callback.
        if (Build.VERSION.SDK_INT >= 23) {
            passwordInput.setContextClickable(false);
            newPasswordInput.setContextClickable(false);
            confirmInput.setContextClickable(false);

            passwordInput.setCustomInsertionActionModeCallback(actionCallback);
            newPasswordInput.setCustomInsertionActionModeCallback(actionCallback);
            confirmInput.setCustomInsertionActionModeCallback(actionCallback);
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener gets one onDismissed per notification.
     */
    public void addListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listeners == null || listeners.size() <= 0) {
            return;
        }

        listeners.remove(listener);
    }

    /**
     * Iterates the list directly, so listeners should not add or remove listeners from inside
     * onDismissed.
     */
    private void notifyListeners() {
        if (listeners == null) {
            return;
        }

        for (Listener l : listeners) {
            l.onDismissed();
        }
    }

    /**
     * The mode is set before show2 so the spoken announcement matches the new mode. clearInputs
     * runs last and wipes text left over from a previous showing.
     */
    public void setupAndShow(boolean isAnimated, int mode) {
        bodyLayout.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
        doneButton.setTextColor(Color.parseColor(ThemeColors.getInstance(context).buttonTextColor));

        setMode(mode);
        show2(isAnimated);
        clearInputs();
    }

    /**
     * Only dismisses a visible view, which keeps listeners from being notified for a view that is
     * already hidden.
     */
    public void hideIfVisible(boolean withAnim) {
        if (getVisibility() == VISIBLE) {
            dismiss(withAnim);
        }
    }

    /**
     * The button starts hidden and is shown only when the PREF_KEY_APP_BIOAUTH preference is on
     * and BiometricManager reports success (0). In that case the prompt also opens at once,
     * without a tap.
     */
    public void refreshBioAuth() {
        bioAuthButton.setVisibility(GONE);
        if (PreferencesHelper.getInstance(context).getBoolean("PREF_KEY_APP_BIOAUTH", false) && BiometricManager.from(context).canAuthenticate() == 0) {
            bioAuthButton.setVisibility(VISIBLE);

            showBiometricPrompt();
        }
    }

    /**
     * Modes 0 and 1 also clear the confirm field, and mode 1 also clears the new-password field.
     * Any other mode clears only the main field and restores the title, hint and button text,
     * which undoes the countdown text startLockoutTimer writes into the title.
     */
    public void clearInputs() {
        passwordInput.setText("");
        switch (mode) {
            case 0:
                break;
            case 1:
                newPasswordInput.setText("");
                break;
            default:
                titleView.setText(R.string.str_147);
                passwordInput.setHint(R.string.str_813);
                doneButton.setText(R.string.str_133);
                return;
        }

        confirmInput.setText("");
    }

    public int getMode() {
        return mode;
    }

    /**
     * Sets every visible part of the layout for the new mode. Mode 0 hides the close button so
     * setup cannot be skipped. Mode 1 shows all three fields and a close button. Other modes show
     * one centred field and end with refreshBioAuth, which may open the biometric prompt.
     */
    public void setMode(int mode) {
        this.mode = mode;

        bioAuthButton.setVisibility(GONE);

        if (this.mode == 0) {
            titleView.setText(R.string.str_800);
            passwordInput.setVisibility(LinearLayout.VISIBLE);
            passwordInput.setHint(R.string.str_813);
            newPasswordInput.setVisibility(GONE);
            confirmInput.setVisibility(VISIBLE);
            confirmInput.setHint(R.string.str_814);
            doneButton.setText(R.string.str_801);

            closeButton.setVisibility(GONE);
        } else if (this.mode == 1) {
            titleView.setText(R.string.str_800);
            passwordInput.setVisibility(LinearLayout.VISIBLE);
            settingLayout.setVisibility(VISIBLE);
            passwordInput.setHint(R.string.str_802);
            newPasswordInput.setVisibility(VISIBLE);
            newPasswordInput.setHint(R.string.str_803);
            confirmInput.setVisibility(VISIBLE);
            confirmInput.setHint(R.string.str_804);
            doneButton.setText(R.string.str_801);

            closeButton.setVisibility(VISIBLE);
        } else {
            passwordLayout.setGravity(Gravity.CENTER);
            titleView.setText(R.string.str_147);
            passwordInput.setVisibility(VISIBLE);
            passwordInput.setHint(R.string.str_813);
            settingLayout.setVisibility(GONE);
            doneButton.setText(R.string.str_133);

            closeButton.setVisibility(GONE);

            refreshBioAuth();
        }
    }

    /**
     * Only has an effect in checking mode. The lockout timer calls this, and other modes are left
     * editable.
     */
    private void setInputEnabled(boolean is) {
        if (mode != 2) return;

        passwordInput.setEnabled(is);
        doneButton.setEnabled(is);
        bioAuthButton.setEnabled(is);
    }

    /**
     * Returns true only when the view should close: a new hash was stored in mode 0 or 1, or the
     * entered password matched in mode 2. Each failure shows a toast or dialog and returns false,
     * and so does any exception thrown while hashing or storing.
     */
    private boolean submit() {
        PreferencesHelper prefs = PreferencesHelper.getInstance(context);

        if (mode == 0) {
            String passwd = passwordInput.getText().toString();
            String passwd_confirm = confirmInput.getText().toString();
            // Checks run in order: both fields filled, then the format check, then the confirm
            // match. Only then is the hash written.
            if (passwd.length() == 0 || passwd_confirm.length() == 0) {
                Toast.makeText(context, context.getString(R.string.str_147), Toast.LENGTH_SHORT).show();
                return false;
            } else if ((validatePassword(passwordInput.getText().toString()) != null) && (validatePassword(passwordInput.getText().toString()).length() > 0)) {
                Toast.makeText(context, validatePassword(passwordInput.getText().toString()), Toast.LENGTH_LONG).show();
                return false;
            } else if (!passwd.equals(passwd_confirm)) {
                Toast.makeText(context, context.getString(R.string.str_805), Toast.LENGTH_LONG).show();
                return false;
            } else {
                try {
                    prefs.putValue("PREF_KEY_APP_PASSWORD", new CryptoHelper(context).hashString(passwd));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else if (mode == 1) {
            String passwd = passwordInput.getText().toString();
            String passwd_new = newPasswordInput.getText().toString();
            String passwd_confirm = confirmInput.getText().toString();
            // The old password is compared with the stored hash only after the new one passes the
            // empty, format and match checks, so a wrong old password is reported last.
            if (passwd.length() == 0) {
                Toast.makeText(context, context.getString(R.string.str_147), Toast.LENGTH_SHORT).show();
                return false;
            } else if (passwd_new.length() == 0 || passwd_confirm.length() == 0) {
                DialogUtil.showDialog(context, null, context.getString(R.string.str_806), null);
                return false;
            } else if ((validatePassword(newPasswordInput.getText().toString()) != null) && (validatePassword(newPasswordInput.getText().toString()).length() > 0)) {
                DialogUtil.showDialog(context, null, validatePassword(newPasswordInput.getText().toString()), null);
                return false;
            } else if (!passwd_new.equals(passwd_confirm)) {
                DialogUtil.showDialog(context, null, context.getString(R.string.str_816), null);
                return false;
            } else {
                try {
                    if (!new CryptoHelper(context).hashString(passwd).equals(prefs.getString("PREF_KEY_APP_PASSWORD"))) {
                        DialogUtil.showDialog(context, null, context.getString(R.string.str_817), null);
                        return false;
                    }

                    prefs.putValue("PREF_KEY_APP_PASSWORD", new CryptoHelper(context).hashString(passwd_new));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else if (mode == 2) {
            String passwd = passwordInput.getText().toString();
            if (passwd.length() == 0) {
                DialogUtil.showDialog(context, null, context.getString(R.string.str_813), null);
                return false;
            } else {
                try {
                    // This check comes before the hash comparison. After five wrong entries
                    // failCount is 5, so the sixth submit starts the lockout even if that password
                    // is correct.
                    if (failCount >= 5) { //패스워드 5회 인증실패시
                        // When PumpManager reports isAborting at that point, a dialog is shown,
                        // user activity is marked and the pump is disconnected and reset before
                        // the lockout starts.
                        if (PumpManager.getInstance(context).isAborting()) {
                            DialogUtil.showDialog(
                                    context
                                    , context.getString(R.string.str_042)
                                    , context.getString(R.string.str_148)
                                    , null);

                            MainActivity.markUserActivity();

                            PumpManager.getInstance(context).disconnectAndReset();
                        }

                        clearInputs();
                        startLockoutTimer();
                        return false;
                    }
                    if (new CryptoHelper(context).hashString(passwd).equals(prefs.getString("PREF_KEY_APP_PASSWORD"))) {
                        failCount = 0;
                        return true;
                    } else {
                        // The wrong entry is wiped before the dialog, so the next attempt starts
                        // from an empty field.
                        passwordInput.setText("");

                        DialogUtil.showDialog(context, null, context.getString(R.string.str_319), null);
                        failCount++;
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns a message to show, or null when the password is acceptable. The pattern needs 9 to
     * 12 characters including at least one digit and one ASCII letter. For example, "abc123456"
     * passes and "abcdefghij" fails for lack of a digit. In mode 1 it also rejects a new password
     * equal to the non-empty old one.
     */
    private String validatePassword(String password) {
        Pattern passwordPattern = Pattern.compile("^(?=.*\\d)(?=.*\\w)(?=.*[a-zA-Z]).{9,12}$");

        if (!passwordPattern.matcher(password).matches()) {
            return context.getString(R.string.str_807);
        } else if (mode == 1) {
            String oldPassword = passwordInput.getText().toString();
            if (oldPassword.length() > 0 && oldPassword.equals(password)) {
                return context.getString(R.string.str_808);
            }
        }

        return null;
    }

    /**
     * Does nothing if the view is already visible, so a second call neither restarts the fade nor
     * repeats the announcement. Mode 0 or 1 queues one spoken phrase, and mode 2 queues another.
     */
    private void show2(boolean isAnimated) {
        if (VISIBLE == this.getVisibility())
            return;

        if (isAnimated) {
            this.setVisibility(VISIBLE);
            this.setAlpha(0f);

            Animator anim = AnimatorUtils.alphaAnimator(this, 250, 0f, 1f);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                // The end and cancel handlers force full alpha, so an interrupted fade never
                // leaves the overlay half transparent.
                @Override
                public void onAnimationEnd(Animator animator) {
                    AppPasswordView.this.setAlpha(1f);
                    AppPasswordView.this.setVisibility(VISIBLE);

                    if (mode == 0 || mode == 1)
                        SpeechPlayer.getInstance(context).speakQueued("비밀번호 설정 화면", 1);
                    else {
                        if (mode == 2)
                            SpeechPlayer.getInstance(context).speakQueued("비밀번호 화면", 1);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    AppPasswordView.this.setAlpha(1f);
                    AppPasswordView.this.setVisibility(VISIBLE);

                    if (mode == 0 || mode == 1)
                        SpeechPlayer.getInstance(context).speakQueued("비밀번호 설정 화면", 1);
                    else {
                        if (mode == 2)
                            SpeechPlayer.getInstance(context).speakQueued("비밀번호 화면", 1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();

        } else {
            this.setAlpha(1f);
            this.setVisibility(VISIBLE);

            if (mode == 0 || mode == 1)
                SpeechPlayer.getInstance(context).speakQueued("비밀번호 설정 화면", 1);
            else {
                if (mode == 2)
                    SpeechPlayer.getInstance(context).speakQueued("비밀번호 화면", 1);
            }
        }
    }

    /**
     * The status bar colour is restored and the keyboard hidden before the fade starts. Listeners
     * are told only once the view is GONE.
     */
    private void dismiss(final boolean isAnimated) {
        applyStatusBarTheme();

        AddressUtils.hideKeyboard(context, this);

        if (isAnimated) {
            // Visibility is forced to VISIBLE so the fade-out can be seen even if the view was
            // hidden.
            this.setVisibility(VISIBLE);

            Animator anim = AnimatorUtils.alphaAnimator(this, 250, 1f, 0f);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    AppPasswordView.this.setAlpha(0f);
                    AppPasswordView.this.setVisibility(GONE);

                    notifyListeners();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    AppPasswordView.this.setAlpha(0f);
                    AppPasswordView.this.setVisibility(GONE);

                    notifyListeners();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();
        } else {
            this.setAlpha(0f);
            this.setVisibility(GONE);

            notifyListeners();
        }
    }

    /**
     * Disables input (checking mode only) and counts down 31 seconds, writing the remaining whole
     * seconds into the title on each one-second tick.
     */
    private void startLockoutTimer() {
        setInputEnabled(false);
        int length = 30;
        int total = length + 1;

        new CountDownTimer(total * 1000, 1000) {
            // Countdown 1 sec at a time

            public void onTick(long millisUntilFinished) {
                titleView.setText(String.format(context.getString(R.string.str_823), millisUntilFinished / 1000));
            }

            // Resets failCount, re-enables input and calls setMode with the current mode. This
            // restores the title and, if biometrics are enabled, opens the prompt again.
            public void onFinish() {
                failCount = 0;
                setInputEnabled(true);
                setMode(mode);
            }
        }.start();
    }

    /**
     * Returns at once if biometrics cannot authenticate or a prompt is already open. The
     * MainActivity cast means the view must be hosted by that activity.
     */
    private void showBiometricPrompt() {
        if (BiometricManager.from(context).canAuthenticate() != 0 || promptShowing) {
            return;
        }

        promptShowing = true;

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                                    .setTitle(context.getString(R.string.str_818))
                                                    .setNegativeButtonText(context.getString(R.string.str_025))
                                                    .build();
        BiometricPrompt biometricPrompt = new BiometricPrompt((MainActivity) context,
                new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        AppPasswordView.this.post(runnable);
                    }
                },
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        promptShowing = false;

                        // A temporary biometric lockout reuses the password countdown. A permanent
                        // one asks for the device credential instead, and the result goes to the
                        // activity under request code 3001.
                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                            startLockoutTimer();
                        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            Log.e(tag, "ERROR_LOCKOUT_PERMANENT");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                                if (km != null) {
                                    Intent intent = km.createConfirmDeviceCredentialIntent(context.getString(R.string.str_824), context.getString(R.string.str_825));
                                    ((MainActivity) context).startActivityForResult(intent, 3001);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();

                        // A rejected fingerprint only clears the flag. The system prompt can stay
                        // open for another try.
                        promptShowing = false;
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        promptShowing = false;

                        // Success
                        dismiss(true);
                    }
                });

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * btn_done has no break, so a successful submit falls through to the btn_close case and
     * dismisses the view. A failed submit breaks and keeps it open.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                if (!submit()) break;

            case R.id.btn_close:
                dismiss(true);
                break;
            case R.id.btn_bioauth:
                showBiometricPrompt();
                break;
            case R.id.txt_password:
            case R.id.txt_password_new:
            case R.id.txt_password_confirm:
                v.clearFocus();
                break;
        }
    }

    // 비밀번호 화면이 닫힐 때 호출
    public interface Listener {
        void onDismissed();
    }

    /**
     * Implemented by the host to show this overlay in a given mode, manage its dismissal listeners
     * and report whether it is showing.
     */
    public interface Controller {
        void showPasswordPrompt(boolean animated, int mode);

        void addPasswordListener(Listener listener);
        void removePasswordListener(Listener listener);

        boolean isPasswordShowing();
    }

    /**
     * The theme's main colour is blended with black at ratio 0.2 for the status bar. BaseActivity
     * hosts use their own setter, and other activities set the window flags directly on API 21 and
     * later.
     */
    private void applyStatusBarTheme() {
        int statusBarColor = Color.parseColor(ThemeColors.getInstance(context).mainColor);
        statusBarColor = BitmapUtils.blendColors(statusBarColor, Color.BLACK, 0.2f);

        if (context instanceof BaseActivity) {
            ((BaseActivity) context).setStatusBarColor(statusBarColor);
        } else if (context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                ((Activity) context).getWindow().setStatusBarColor(statusBarColor);
            }
        }
    }

}
