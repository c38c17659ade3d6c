/*
 * Shows a popup for picking one of six alarm modes, grouped as always or only-injection sound,
 * vibration or both, each a tappable row with a radio icon. create builds the view and hands it to
 * ScreenNavigator.showPopup with an AlarmData holding the starting mode. setData, once given that
 * AlarmData, stores it as selection, themes the confirm button and icons, and marks the starting
 * mode without speaking it. Row taps go through applyMode, which repaints every row, announces the
 * choice and writes it back into selection. The left button reports code 1 with the selected mode,
 * and the right button reports code 0 with NONE.
 */
package easypopup;

import android.animation.LayoutTransition;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

public class AlarmPopup extends DimmedPopupView implements View.OnClickListener {
    private Button leftButton;
    private Button rightButton;

    private View alwaysSoundLayout;
    private View alwaysVibrationLayout;
    private View alwaysAllLayout;
    private View onlySoundLayout;
    private View onlyVibrationLayout;
    private View onlyAllLayout;

    private ImageView alwaysSoundIcon;
    private ImageView alwaysVibrationIcon;
    private ImageView alwaysAllIcon;
    private ImageView onlySoundIcon;
    private ImageView onlyVibrationIcon;
    private ImageView onlyAllIcon;

    /**
     * This is the same object that was passed to setData, so applyMode's writes change it in
     * place. It stays null until setData accepts an AlarmData.
     */
    private AlarmData selection;

    /**
     * The codes are not contiguous: the always modes use 1 to 3, the only-injection modes use 5 to
     * 7, and NONE uses -1.
     */
    public enum AlarmMode {
        NONE(-1),
        ALWAYS_SOUND(1),
        ALWAYS_VIBRATION(2),
        ALWAYS_ALL(3),
        ONLY_INJECTION_SOUND(5),
        ONLY_INJECTION_VIBRATION(6),
        ONLY_INJECTION_ALL(7);

        private int code;

        AlarmMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * A linear scan over the constants; an unmatched code such as 4 or 0 maps to NONE instead
         * of throwing.
         */
        static public AlarmMode fromCode(int code) {
            for(AlarmMode mode : AlarmMode.values()) {
                if(mode.getCode() == code) {
                    return mode;
                }
            }

            return NONE;
        }
    }

    public static class AlarmData implements PopupMarker {
        /**
         * Not final, because the outer class overwrites it on each mode change.
         */
        private AlarmMode mode;

        public AlarmData(AlarmMode mode) {
            this.mode = mode;
        }
    }

    public static class AlarmResult implements PopupIdProvider {
        /**
         * The popup id this result belongs to, returned by getPopupId2.
         */
        private String label;
        private AlarmMode mode;

        public AlarmResult(String label, AlarmMode mode) {
            this.label = label;
            this.mode = mode;
        }

        @Override
        public String getPopupId2() {
            return this.label;
        }

        public AlarmMode getMode() {
            return mode;
        }
    }

    public AlarmPopup(final BaseActivity activity, final ScreenNavigator screenNavigator, final String label) {
        super(activity, screenNavigator, label);

        final View rootView = inflate(activity, R.layout.popup_easy_alarm, null);
        // -1 for both dimensions makes the inflated layout match the parent's width and height.
        addView(rootView, new FrameLayout.LayoutParams(-1, -1));

        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);

        alwaysSoundLayout = rootView.findViewById(R.id.lay_always_sound);
        alwaysSoundIcon = rootView.findViewById(R.id.img_always_sound);
        alwaysVibrationLayout = rootView.findViewById(R.id.lay_always_vibration);
        alwaysVibrationIcon = rootView.findViewById(R.id.img_always_vibration);
        alwaysAllLayout = rootView.findViewById(R.id.lay_always_all);
        alwaysAllIcon = rootView.findViewById(R.id.img_always_all);

        onlySoundLayout = rootView.findViewById(R.id.lay_only_sound);
        onlySoundIcon = rootView.findViewById(R.id.img_only_sound);
        onlyVibrationLayout = rootView.findViewById(R.id.lay_only_vibration);
        onlyVibrationIcon = rootView.findViewById(R.id.img_only_vibration);
        onlyAllLayout = rootView.findViewById(R.id.lay_only_all);
        onlyAllIcon = rootView.findViewById(R.id.img_only_all);

        // A single listener, this popup, serves both buttons and all six rows; onClick tells them
        // apart by view id.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        alwaysSoundLayout.setOnClickListener(this);
        alwaysVibrationLayout.setOnClickListener(this);
        alwaysAllLayout.setOnClickListener(this);
        onlySoundLayout.setOnClickListener(this);
        onlyVibrationLayout.setOnClickListener(this);
        onlyAllLayout.setOnClickListener(this);

        // apply pressable backgrounds

        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);

        // The root is looked up on this popup rather than on rootView and cast to FrameLayout.
        // Every transition type is disabled, so child changes under the root play no animation.
        ViewGroup root = (FrameLayout)findViewById(R.id.lay_root);
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGING);
        root.setLayoutTransition(transition);
    }

    private void applyMode(AlarmMode mode, boolean silence) {
        // The highlight color is parsed from the theme's selectedColor on every call. Every row is
        // first reset to white with its icon hidden, so at most one row ends up marked.
        int color = Color.parseColor(ThemeColors.getInstance(activity).selectedColor);

        alwaysSoundLayout.setBackgroundColor(0xffffffff);
        alwaysVibrationLayout.setBackgroundColor(0xffffffff);
        alwaysAllLayout.setBackgroundColor(0xffffffff);
        onlySoundLayout.setBackgroundColor(0xffffffff);
        onlyVibrationLayout.setBackgroundColor(0xffffffff);
        onlyAllLayout.setBackgroundColor(0xffffffff);

        alwaysSoundIcon.setVisibility(View.GONE);
        alwaysVibrationIcon.setVisibility(View.GONE);
        alwaysAllIcon.setVisibility(View.GONE);
        onlySoundIcon.setVisibility(View.GONE);
        onlyVibrationIcon.setVisibility(View.GONE);
        onlyAllIcon.setVisibility(View.GONE);

        // Only NONE would leave labelId at -1, and no caller in this class passes NONE: onClick
        // uses fixed modes and setData skips NONE.
        int labelId = -1;
        switch(mode) {
            case ALWAYS_SOUND:
                alwaysSoundLayout.setBackgroundColor(color);
                alwaysSoundIcon.setVisibility(View.VISIBLE);
                labelId = R.string.easy_always_sound;
                break;

            case ALWAYS_VIBRATION:
                alwaysVibrationLayout.setBackgroundColor(color);
                alwaysVibrationIcon.setVisibility(View.VISIBLE);
                labelId = R.string.easy_always_vibration;
                break;

            case ALWAYS_ALL:
                alwaysAllLayout.setBackgroundColor(color);
                alwaysAllIcon.setVisibility(View.VISIBLE);
                labelId = R.string.easy_always_all;
                // This mode also queues its spoken label, passing 1 when silent and 0 otherwise,
                // on top of the speakText call below that runs when not silent.
                SpeechPlayer.getInstance(activity).speakQueued(activity.getString(R.string.easy_always_all), silence ? 1 : 0);
                break;

            case ONLY_INJECTION_SOUND:
                onlySoundLayout.setBackgroundColor(color);
                onlySoundIcon.setVisibility(View.VISIBLE);
                labelId = R.string.easy_only_sound;
                break;

            case ONLY_INJECTION_VIBRATION:
                onlyVibrationLayout.setBackgroundColor(color);
                onlyVibrationIcon.setVisibility(View.VISIBLE);
                labelId = R.string.easy_only_vibration;
                break;

            case ONLY_INJECTION_ALL:
                onlyAllLayout.setBackgroundColor(color);
                onlyAllIcon.setVisibility(View.VISIBLE);
                labelId = R.string.easy_only_all;
                break;
        }

        // Silent calls come from setData, which speaks its own prompt first, so the preselected
        // mode is shown without being announced.
        if(silence == false) {
            SpeechPlayer.getInstance(activity).speakText(activity.getString(labelId));
        }

        // The left button reports whatever is written here.
        selection.mode = mode;
    }

    public static AlarmPopup create(final BaseActivity activity, final ScreenNavigator screenNavigator, String label, final PopupActionListener popupActionListener, final AlarmMode mode) {

        final AlarmPopup popupView = new AlarmPopup(activity, screenNavigator, label);
        // The starting mode reaches the view only through the AlarmData passed here; the popup is
        // returned so that callers keep a handle to it.
        screenNavigator.showPopup(popupView, new AlarmData(mode), popupActionListener, null);
        return popupView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Confirming reports code 1 with selection's mode, which is the starting mode unless a row
        // was tapped.
        if(id == R.id.btn_left) {
            notifyResult(1, new AlarmResult(popupId, selection.mode));
        }
        else if(id == R.id.btn_right) {
            // Cancelling reports code 0 with NONE, discarding any row taps.
            notifyResult(0, new AlarmResult(popupId, AlarmMode.NONE));
        }
        else if(id == R.id.lay_always_sound) {
            applyMode(AlarmMode.ALWAYS_SOUND, false);
        }
        else if(id == R.id.lay_always_vibration) {
            applyMode(AlarmMode.ALWAYS_VIBRATION, false);
        }
        else if(id == R.id.lay_always_all) {
            applyMode(AlarmMode.ALWAYS_ALL, false);
        }
        else if(id == R.id.lay_only_sound) {
            applyMode(AlarmMode.ONLY_INJECTION_SOUND, false);
        }
        else if(id == R.id.lay_only_vibration) {
            applyMode(AlarmMode.ONLY_INJECTION_VIBRATION, false);
        }
        else if(id == R.id.lay_only_all) {
            applyMode(AlarmMode.ONLY_INJECTION_ALL, false);
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Anything other than an AlarmData, null included, reports code 0 with NONE and skips the
        // setup below, leaving selection unset.
        if(data instanceof AlarmData == false) {
            notifyResult(0, new AlarmResult(popupId, AlarmMode.NONE));
            return;
        }

        selection = (AlarmData)data;

        // The confirm button is styled here, not in the constructor, because it uses the theme's
        // mainColor read at this point.
        GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(activity).mainColor));

        // One bitmap is shared by all six icons; their visibility, not their image, marks the
        // selection.
        Bitmap radioOnIcon = ThemeColors.getInstance(activity).getBitmap("icon_radio_on");
        alwaysSoundIcon.setImageBitmap(radioOnIcon);
        alwaysVibrationIcon.setImageBitmap(radioOnIcon);
        alwaysAllIcon.setImageBitmap(radioOnIcon);
        onlySoundIcon.setImageBitmap(radioOnIcon);
        onlyVibrationIcon.setImageBitmap(radioOnIcon);
        onlyAllIcon.setImageBitmap(radioOnIcon);

        // A NONE starting mode is never displayed: the popup reports code 0 with NONE right away.
        if(selection.mode != AlarmMode.NONE) {
            SpeechPlayer.getInstance(activity).speakText(activity.getString(R.string.easy_popup_alarm_setting));
            applyMode(selection.mode, true);
        }
        else {
            notifyResult(0, new AlarmResult(popupId, AlarmMode.NONE));
        }
    }
}
