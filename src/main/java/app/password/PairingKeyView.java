/*
 * Shows a full-screen hexadecimal keypad that collects two codes in turn: a 12-digit pairing key,
 * then an 8-digit random key whose last two digits are a check byte. onClick maps the tapped view
 * to a digit 0–15, or -1 for delete, and passes it to onDigit. onDigit fills pairingKeyInput while
 * stage is 0, switches to stage 1 after the twelfth digit, and calls checkPairingKey after the
 * eighth random digit. A match fades the view out and notifies DismissListeners; a mismatch shows
 * a toast and restarts at stage 0. show3 binds the keys, colors the body and clears input.
 */
package app.password;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;

import java.util.ArrayList;

import app.theme.ThemeColors;

import util.AnimatorUtils;
import util.BitmapUtils;
import util.DrawableUtils;
import util.PrefsHelper;

public class PairingKeyView extends FrameLayout implements View.OnClickListener {
    private Context context;
    private ArrayList<DismissListener> dismissListeners;
    private LinearLayout layKey1;
    private LinearLayout layKey2;
    private LinearLayout body = null;
    /**
     * Index i holds the resource id of the view named "txt_key_i", so the position onClick finds
     * is also the hex digit value that view enters.
     */
    private final int keyIds[] = new int[16];
    private final View dotViews1[] = new View[12];  // 페어링 키 : 12개 16진수, 6바이트
    private final View dotViews2[] = new View[8];   // 랜덤 키 : 8개 16진수, 4바이트(3바이트 키 + CRC(앞 바이트와 XOR))
    /**
     * Digits 0–15 in entry order; onDigit never lets it grow past dotViews1.length (12), and
     * checkPairingKey reads them two at a time as high and low nibbles.
     */
    private final ArrayList<Integer> pairingKeyInput = new ArrayList<>();
    private final ArrayList<Integer> randomKeyInput = new ArrayList<>();
    /**
     * 0 while the pairing key is being typed, 1 while the random key is; it picks which input
     * list, dot row and key layout each keystroke affects.
     */
    private int stage = 0;

    public interface PairingCallbacks {
        void showPairingKey(boolean animate);
        void hidePairingKey(boolean animated);
        void addPairingDismissListener(DismissListener listener);
        void removePairingDismissListener(DismissListener listener);
    }

    public interface DismissListener {
        public void onDismissed();
    }

    public PairingKeyView(Context context) {
        super(context);
        initViews(context);
    }

    private final Handler handler = new Handler();
    private void initViews(Context context) {
        this.context = context;
        // Inflated with no parent and then added with -1 (MATCH_PARENT) for both sizes, so the
        // keypad fills this FrameLayout.
        View view = inflate(context, R.layout.layout_pairing_key, null);
        addView(view, new FrameLayout.LayoutParams(-1, -1));
        view.setSoundEffectsEnabled(false);

        // Giving the root a click listener makes it clickable, so taps on the background are taken
        // by this view and do not reach views beneath it; onClick finds no matching id for them
        // and does nothing, and sound is off so they are silent.
        view.setOnClickListener(this);

        body = (LinearLayout)view.findViewById(R.id.lay_body);

        layKey1 = (LinearLayout)findViewById(R.id.lay_pairing_key1);
        layKey2 = (LinearLayout)findViewById(R.id.lay_pairing_key2);
        for(int i=0; i<dotViews1.length; i++) {
            // Dots are found by name, so the layout must define img_pairing1_1 to img_pairing1_12
            // and img_pairing2_1 to img_pairing2_8; getIdentifier returns 0 for an unknown name
            // and no view is found.
            int dotId = context.getResources().getIdentifier("img_pairing1_" + (i + 1), "id", context.getPackageName());
            dotViews1[i] = findViewById(dotId);
        }
        for(int i=0; i<dotViews2.length; i++) {
            int dotId = context.getResources().getIdentifier("img_pairing2_" + (i + 1), "id", context.getPackageName());
            dotViews2[i] = findViewById(dotId);
        }

        for(int i=0; i<keyIds.length; i++) {
            // Keys must be named txt_key_0 to txt_key_15; a missing name gives id 0, and the
            // setOnClickListener call on the lookup result would then throw.
            this.keyIds[i] = context.getResources().getIdentifier("txt_key_"+i, "id", context.getPackageName());
            findViewById(keyIds[i]).setOnClickListener(this);
            DrawableUtils.applyPressedBackground(findViewById(keyIds[i]));
        }
        findViewById(R.id.img_key_del).setOnClickListener(this);
    }

    public void hide(boolean animate) {
        // Only a visible view is hidden, so calling hide on a view that is already gone does not
        // notify the dismiss listeners again.
        if(getVisibility() == VISIBLE) {
            animateHide(animate);
        }
    }

    // dotViews의 alpha 갱신
    public void updateDots() {
        // Only the row for the current stage is refreshed. For example, with five pairing digits
        // entered, dots 1–5 are at full alpha and dots 6–12 at 0.2.
        if(stage == 0) {
            for (int i = 0; i < dotViews1.length; i++) {
                dotViews1[i].setAlpha(i < pairingKeyInput.size() ? 1f : 0.2f);
            }
        }
        else {
            for (int i = 0; i < dotViews2.length; i++) {
                dotViews2[i].setAlpha(i < randomKeyInput.size() ? 1f : 0.2f);
            }
        }
    }

    // 키패드를 눌렀을 때, 12자리와 8자리의 코드를 입력받아 checkPairingKey()를 호출한다.
    private void onDigit(int digit) {
        // 삭제 키가 눌려진 경우, 리스트의 마지막 번호 삭제
        if (digit == -1) {
            if(stage == 0) {
                // Delete on an empty list does nothing, and in stage 1 it never steps back into
                // the pairing key, so that key can only be changed through reset.
                if (pairingKeyInput.size() > 0)
                    pairingKeyInput.remove(pairingKeyInput.size() - 1);
            }
            else {
                if (randomKeyInput.size() > 0)
                    randomKeyInput.remove(randomKeyInput.size() - 1);
            }
            updateDots(); // 점의 상태 업데이트
        } else {
            if (stage == 0) {
                if (pairingKeyInput.size() < dotViews1.length) {    // 아직 12개를 모두 입력하지 않았으면...
                    pairingKeyInput.add(digit); // 리스트에 입력한 글자 추가
                    updateDots();               // 점의 상태 업데이트
                    // The twelfth digit moves to stage 1 at once and swaps the visible key layout,
                    // so the next keystroke goes to the random key.
                    if (pairingKeyInput.size() == dotViews1.length) {
                        stage = 1;
                        updateDots(); // 점의 상태 업데이트
                        layKey1.setVisibility(stage == 0 ? VISIBLE : GONE);
                        layKey2.setVisibility(stage == 0 ? GONE : VISIBLE);
                    }
                }
            }
            else {
                if (randomKeyInput.size() < dotViews2.length)  // 아직 8개를 모두 입력하지 않았으면...
                {
                    randomKeyInput.add(digit);
                    updateDots();
                    if(randomKeyInput.size() == dotViews2.length) {
                        // On a match the dismiss is posted 100 ms later, so the eighth dot is
                        // drawn before the fade starts. On a mismatch reset clears both lists, so
                        // all 20 digits must be typed again.
                        if (checkPairingKey())
                        new Handler().postDelayed(this::dismissAnimated, 100);
                        else {  // 잘못된 경우
                            Toast.makeText(context, context.getString(R.string.str_809), Toast.LENGTH_SHORT).show();
                            reset();
                        }
                    }
                }
            }
        }
    }

    private void dismissAnimated() {
        animateHide(true);
    }

    // 키패드의 키 ID를 배열로 가져온다.
    private void resetKeyIds() {
        // Ids are looked up and listeners attached again on each show3, so the keypad answers taps
        // whatever state the view was left in.
        for (int i = 0; i < keyIds.length; i++) {
            keyIds[i] = context.getResources().getIdentifier("txt_key_" + i, "id", context.getPackageName());
            findViewById(keyIds[i]).setOnClickListener(this);
        }
        findViewById(R.id.img_key_del).setOnClickListener(this);
    }

    // 페어링 창을 보여준다.
    public void show3(boolean animate) {
        // The background color is set before the fade-in starts; reset then clears both inputs and
        // shows the stage-0 layout.
        stage = 0;
        resetKeyIds();
        // Color.parseColor throws IllegalArgumentException if the theme's mainColor string cannot
        // be parsed.
        body.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
        animateShow(animate);
        reset();
    }

    // 키패드 입력이 모두 끝났을 때, (1)페어링 키를 처리하고, (2)다른쪽의 키와 XOR 결과와 비교한다.
    // 모두 일치하면 true를 반환하는데, 확인 바이트와 XOR 결과가 모두 0인 경우 false를 반환한다.
    private final byte pairingKey[] = new byte[6];
    /**
     * Buffers reused on every check; they are overwritten in full each time because both input
     * lists are complete when checkPairingKey runs.
     */
    private final byte randomPairingKey[] = new byte[3];
    /**
     * Builds 6 bytes from digits 0–11 and 3 bytes from random digits 0–5, XORs all 9 bytes, and
     * compares the result with the byte formed by random digits 6–7. Example: pairing key 12 00 00
     * 00 00 00 and random bytes 34 56 00 give 0x12^0x34 = 0x26, then 0x26^0x56 = 0x70, so the
     * random digits must end with 7, 0.
     */
    private boolean checkPairingKey() {
        byte xor = 0;
        // 6바이트 페어링 키 얻기
        for(int i=0; i<pairingKey.length; i++) {
            // high*16+low lies in 0–255, and the cast wraps values of 128 and above, e.g. 0xA3 =
            // 163 becomes -93; checkByte is built the same way, so the comparison stays
            // consistent.
            int number = pairingKeyInput.get(i * 2) * 16 + pairingKeyInput.get(i * 2 + 1);
            pairingKey[i] = (byte)number;
            xor ^= pairingKey[i];
        }
        // Both keys are written to preferences as Base64 before the comparison, so they are stored
        // whatever the result.
        PrefsHelper.getInstance(context).put("PREF_KEY_PAIRING_KEY", Base64.encodeToString(pairingKey, Base64.DEFAULT));
        // 3바이트 RandomPairing 키 얻기
        for(int i=0; i<randomPairingKey.length; i++) {
            int number = randomKeyInput.get(i * 2) * 16 + randomKeyInput.get(i * 2 + 1);
            randomPairingKey[i] = (byte)number;
            xor ^= randomPairingKey[i];
        }
        PrefsHelper.getInstance(context).put("PREF_KEY_RANDOM_PAIRING_KEY", Base64.encodeToString(randomPairingKey, Base64.DEFAULT));
        // 확인 바이트와 계산한 값과 일치하는지 확인
        byte checkByte = (byte)(randomKeyInput.get(randomKeyInput.size() - 2) * 16 + randomKeyInput.get(randomKeyInput.size() - 1));
        // An all-zero check byte with an all-zero XOR is rejected even though the two values
        // match.
        if(checkByte == 0 && xor == 0)
            return false;
        return checkByte == xor ? true : false;
    }

    // 키패드 입력을 초기화한다.
    public void reset() {
        // Also sets stage back to 0 and restores the stage-0 layout, so it can be called from
        // either stage.
        stage = 0;
        pairingKeyInput.clear();
        randomKeyInput.clear();
        layKey1.setVisibility(stage == 0 ? VISIBLE : GONE);
        layKey2.setVisibility(stage == 0 ? GONE : VISIBLE);
        updateDots();
    }

    // 창을 숨길 때 호출되는 메소드. 숨기고, 리스너에 알린다.
    private void animateHide(boolean animate) {

        // The status bar is recolored when the view hides as well.
        applyStatusBar();
        if(animate) {
            // Made visible first so the fade from alpha 1 to 0 can be seen before the view is
            // removed.
            setVisibility(VISIBLE);
            Animator animator1 = AnimatorUtils.alphaAnimator(this, 250, 1f, 0f);
            animator1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both the end and the cancel callbacks leave the view hidden and notify the
                    // listeners.
                    setAlpha(0f);
                    setVisibility(GONE);
                    notifyDismissed();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setAlpha(0f);
                    setVisibility(GONE);
                    notifyDismissed();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator1.start();
        }
        else {
            // Without animation the view hides and listeners are told at once, in the same call.
            setAlpha(0f);
            setVisibility(GONE);
            notifyDismissed();
        }
    }

    private void animateShow(boolean animate) {
        if(animate) {
            setVisibility(VISIBLE);
            // Alpha is set to 0 before the animator starts, so the view does not appear at full
            // opacity for one frame.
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
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setAlpha(1f);
                    setVisibility(VISIBLE);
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
        }
    }

    private void notifyDismissed() {
        // The list is created only on the first addDismissListener, so notifying before any
        // registration does nothing.
        if(dismissListeners == null)
            return;
        for(DismissListener listener : dismissListeners)
            listener.onDismissed();
    }

    /**
     * The theme color blended with black at 0.2 is applied through BaseActivity when the context
     * is one; a plain Activity is changed only on API 21 and above, and any other context is left
     * alone.
     */
    private void applyStatusBar() {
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

    public void addDismissListener(DismissListener listener) {
        // Created on first use; the contains check keeps one listener from being registered twice
        // and so from being called twice.
        if(dismissListeners == null)
            dismissListeners = new ArrayList<>();
        if(!dismissListeners.contains(listener))
            dismissListeners.add(listener);
    }

    public void removeDismissListener(DismissListener listener) {
        if(dismissListeners != null && dismissListeners.size() > 0)
            dismissListeners.remove(listener);
    }

    @Override
    public void onClick(View v) {
        // Delete becomes -1. A key id's position in keyIds becomes the digit, and a view with no
        // match, such as the background, enters nothing.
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
