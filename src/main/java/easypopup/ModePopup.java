/*
 * Shows a popup for choosing between two modes, labelled 2 and 4 through a shared format string
 * and shown as two tappable rows with radio icons. create passes a ModeData holding the starting
 * mode to ScreenNavigator.showPopup. setData keeps that object as selection, themes the confirm
 * button and icons, marks the current mode silently and then speaks the title. Row taps call
 * applyMode, which recolors both rows, speaks the chosen row's text and stores the mode in
 * selection. The left button reports code 1 with that mode, and the right button reports code 0
 * with -1.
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
import android.widget.TextView;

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

public class ModePopup extends DimmedPopupView implements View.OnClickListener {

    private Button leftButton;
    private Button rightButton;

    private TextView titleView;
    private View mode2Layout;
    private View mode4Layout;
    private TextView mode2Text;
    private TextView mode4Text;
    private ImageView mode2Icon;
    private ImageView mode4Icon;

    /**
     * This is the same object that was passed to setData, updated in place by applyMode and read
     * by the left button; it stays null until setData accepts a ModeData.
     */
    private ModeData selection;

    public static class ModeData implements PopupMarker {
        private int mode;

        public ModeData(int mode) {
            this.mode = mode;
        }
    }

    public static class ModeResult implements PopupIdProvider {
        private String label;
        private int mode;

        public ModeResult(String label, int mode) {
            this.label = label;
            this.mode = mode;
        }

        @Override
        public String getPopupId2() {
            return this.label;
        }

        public int getMode() {
            return mode;
        }
    }

    public ModePopup(final BaseActivity activity, final ScreenNavigator screenNavigator, final String label) {
        super(activity, screenNavigator, label);

        final View rootView = inflate(activity, R.layout.popup_easy_mode, null);
        addView(rootView, new FrameLayout.LayoutParams(-1, -1));

        titleView = rootView.findViewById(R.id.txt_title);

        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);

        // Each mode has a row, a label and a radio icon, and only the row carries the click
        // listener.
        mode2Layout = rootView.findViewById(R.id.lay_mode2);
        mode2Text = rootView.findViewById(R.id.txt_mode2);
        mode2Icon = rootView.findViewById(R.id.img_mode2);

        mode4Layout = rootView.findViewById(R.id.lay_mode4);
        mode4Icon = rootView.findViewById(R.id.img_mode4);
        mode4Text = rootView.findViewById(R.id.txt_mode4);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        mode2Layout.setOnClickListener(this);
        mode4Layout.setOnClickListener(this);

        // apply pressable backgrounds

        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);

        // The root is looked up on this popup and cast to FrameLayout; all transition types are
        // disabled so row changes are not animated.
        ViewGroup root = (FrameLayout)findViewById(R.id.lay_root);
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGING);
        root.setLayoutTransition(transition);

        titleView.setText(this.activity.getString(R.string.easy_setting_format, this.activity.getString(R.string.easy_option_menu_easymode)));
        // Both row labels come from one format string with 2 or 4 inserted, the same numbers that
        // applyMode and onClick use.
        mode2Text.setText(this.activity.getString(R.string.easy_option_easymode_format, 2));
        mode4Text.setText(this.activity.getString(R.string.easy_option_easymode_format, 4));
    }

    private void applyMode(int mode, boolean silence) {
        // The selected row gets the theme's selectedColor as background and mainColor as text
        // color. Both rows are first reset to a white background, dark text and a hidden icon.
        int color = Color.parseColor(ThemeColors.getInstance(activity).selectedColor);
        int textColor = Color.parseColor(ThemeColors.getInstance(activity).mainColor);

        ImageView activeIcon;
        TextView activeText;

        mode2Layout.setBackgroundColor(0xffffffff);
        mode4Layout.setBackgroundColor(0xffffffff);
        mode2Text.setTextColor(0xff212121);
        mode4Text.setTextColor(0xff212121);
        mode2Icon.setVisibility(View.GONE);
        mode4Icon.setVisibility(View.GONE);

        // Any mode other than 2 marks the second row. A starting value such as 3 or -1 therefore
        // shows as mode 4, while selection keeps the value as passed.
        if(mode == 2) {
            mode2Layout.setBackgroundColor(color);
            mode2Text.setTextColor(textColor);
            activeIcon = mode2Icon;
            activeText = mode2Text;
        }
        else {
            mode4Layout.setBackgroundColor(color);
            mode4Text.setTextColor(textColor);
            activeIcon = mode4Icon;
            activeText = mode4Text;
        }

        activeIcon.setVisibility(View.VISIBLE);
        // Silent calls come from setData, which speaks the title itself instead.
        if(silence == false) {
            SpeechPlayer.getInstance(activity).speakText(activeText.getText().toString());
        }

        // The left button reports the value stored here.
        selection.mode = mode;
    }

    public static ModePopup create(final BaseActivity activity, final ScreenNavigator screenNavigator, String label, final PopupActionListener popupActionListener, final int mode) {

        final ModePopup popupView = new ModePopup(activity, screenNavigator, label);
        screenNavigator.showPopup(popupView, new ModeData(mode), popupActionListener, null);
        return popupView;
    }

    @Override
    public void onClick(View v) {
        // mode stays -1 for the two buttons, which report their own values instead.
        int mode = -1;

        int id = v.getId();

        if(id == R.id.btn_left) {
            // Confirming reports code 1 with selection's mode, which may be an unmapped starting
            // value if no row was tapped.
            notifyResult(1, new ModeResult(popupId, selection.mode));
        }
        else if(id == R.id.btn_right) {
            // Cancelling reports code 0 with -1.
            notifyResult(0, new ModeResult(popupId, -1));
        }
        else if(id == R.id.lay_mode2) {
            mode = 2;
            applyMode(mode, false);
        }
        else if(id == R.id.lay_mode4) {
            mode = 4;
            applyMode(mode, false);
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Null or any other type reports code 0 with -1 and skips setup, leaving selection unset.
        if(data == null || data instanceof ModeData == false) {
            notifyResult(0, new ModeResult(popupId, -1));
            return;
        }

        selection = (ModeData)data;

        GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(activity).mainColor));

        // Both icons share one bitmap; visibility set in applyMode decides which one shows.
        Bitmap radioIcon = ThemeColors.getInstance(activity).getBitmap("icon_radio_on");
        mode2Icon.setImageBitmap(radioIcon);
        mode4Icon.setImageBitmap(radioIcon);
        // The starting mode is marked silently and the title is spoken afterwards, so only the
        // title is heard when the popup opens.
        applyMode(selection.mode, true);
        SpeechPlayer.getInstance(activity).speakText(titleView.getText().toString());
    }
}
