/*
 * Shows a two-choice dialog that turns voice support off or on, and reports the choice through
 * notifyResult. The factory builds the view and hands it to the navigator together with a
 * ModeArgs. setData then themes the view and selects the starting mode. Tapping a row calls
 * selectMode, which repaints both rows, speaks the chosen label and writes the choice into the
 * shared ModeArgs. The left button reports that stored mode with button index 1, while the right
 * button, or data of the wrong type, reports -1 with index 0.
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

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

public class EasyModePopup extends DimmedPopupView implements View.OnClickListener {
    private TextView titleText;
    private Button leftButton, rightButton;
    private View mode2Layout, mode4Layout;
    private TextView mode2Text, mode4Text;
    private ImageView mode2Image, mode4Image;

    /**
     * Holds the current choice. It is only assigned in setData, so selectMode and the left button
     * depend on setData having received a ModeArgs first.
     */
    private ModeArgs args;

    public EasyModePopup(BaseActivity activity, ScreenNavigator screenNavigator, String tag) {
        super(activity, screenNavigator, tag);

        // The inflated layout fills the whole popup, and every id lookup below reads from it.
        View view = View.inflate(activity, R.layout.popup_easy_mode, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        titleText = view.findViewById(R.id.txt_title);

        leftButton = (Button) view.findViewById(R.id.btn_left);
        rightButton = (Button) view.findViewById(R.id.btn_right);

        mode2Layout = view.findViewById(R.id.lay_mode2);
        mode2Text = view.findViewById(R.id.txt_mode2);
        mode2Image = view.findViewById(R.id.img_mode2);

        mode4Layout = view.findViewById(R.id.lay_mode4);
        mode4Image = view.findViewById(R.id.img_mode4);
        mode4Text = view.findViewById(R.id.txt_mode4);

        // apply click listener
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        mode2Layout.setOnClickListener(this);
        mode4Layout.setOnClickListener(this);

        // Only the right button gets a fixed dark pressable background here; the left one is
        // themed later in setData with the theme's main colour.
        GlucoseUtils.setPressableBackground(rightButton,
                R.drawable.bg_popup_base_252525_bottom_right,
                0xFF252525);
        ViewGroup lay_root = (FrameLayout)findViewById(R.id.lay_root);
        // A transition with every type disabled is attached to the root, so layout changes take
        // effect without animation.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
        lay_root.setLayoutTransition(layoutTransition);

        // Row texts are set once: mode2 carries the off label and mode4 the on label, matching
        // mode 0 and any other value in selectMode.
        titleText.setText(R.string.easy_popup_voice_support_title);
        mode2Text.setText(activity.getString(R.string.easy_setting_voice_support_off));
        mode4Text.setText(activity.getString(R.string.easy_setting_voice_support_on));
    }

    /**
     * Repaints in two steps. Both rows are first reset to a white background, dark text and a
     * hidden check image, then only the chosen row is highlighted, so exactly one row shows as
     * selected. For example, selectMode(1) leaves mode2 white and paints mode4 with the theme's
     * selected colour and main-colour text. Any value other than 0 selects the on row.
     */
    private void selectMode(int mode) {
        int selectedColor = Color.parseColor(ThemeColors.getInstance(activity).selectedColor);
        int selectedTextColor = Color.parseColor(ThemeColors.getInstance(activity).mainColor);

        // reset and unselect all
        mode2Layout.setBackgroundColor(0xffffffff);
        mode4Layout.setBackgroundColor(0xffffffff);
        mode2Text.setTextColor(Color.parseColor("#ff212121"));
        mode4Text.setTextColor(Color.parseColor("#ff212121"));

        mode2Image.setVisibility(View.GONE);
        mode4Image.setVisibility(View.GONE);

        // select mode
        if(mode == 0) {
            mode2Layout.setBackgroundColor(selectedColor);
            mode2Text.setTextColor(selectedTextColor);
            mode2Image.setVisibility(View.VISIBLE);

            SpeechPlayer.getInstance(activity.getApplicationContext()).speakText(activity.getString(R.string.easy_setting_voice_support_off));
        }
        else {
            mode4Layout.setBackgroundColor(selectedColor);
            mode4Text.setTextColor(selectedTextColor);
            mode4Image.setVisibility(View.VISIBLE);

            SpeechPlayer.getInstance(activity.getApplicationContext()).speakText(activity.getString(R.string.easy_setting_voice_support_on));
        }

        // Writing back into args is what makes the left button report the latest tap rather than
        // the value passed to create.
        args.mode = mode;
    }

    public static EasyModePopup create(BaseActivity activity, ScreenNavigator screenNavigator,
                                      String tag, PopupActionListener listener, int mode) {
        EasyModePopup popup = new EasyModePopup(activity, screenNavigator, tag);

        // The mode given to create only seeds the first selection.
        ModeArgs args = new ModeArgs(mode);
        screenNavigator.showPopup(popup, args, listener, null);

        return popup;
    }

    @Override
    public void onClick(View v) {
        // Button index 1 confirms with the selected mode; index 0 cancels with -1, so listeners
        // can tell the two apart even if they read only the mode.
        if(v.getId() == R.id.btn_left) {
            notifyResult(1, new EasyModeResult(popupId, args.mode));
        }
        else if(v.getId() == R.id.btn_right) {
            notifyResult(0, new EasyModeResult(popupId, -1));
        }
        else if(v.getId() == R.id.lay_mode2) {
            selectMode(0);
        }
        else if(v.getId() == R.id.lay_mode4) {
            selectMode(1);
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Anything other than a ModeArgs, including null, closes the popup at once with a cancel
        // result.
        if(data instanceof ModeArgs) {
            this.args = (ModeArgs) data;

            GlucoseUtils.setPressableBackground(leftButton,
                    R.drawable.bg_popup_base_00a0e9_bottom_left,
                    Color.parseColor(ThemeColors.getInstance(activity).mainColor));

            // The same radio bitmap goes to both image views; selectMode decides which one is
            // visible.
            Bitmap bm = ThemeColors.getInstance(activity).getBitmap("icon_radio_on");
            mode2Image.setImageBitmap(bm);
            mode4Image.setImageBitmap(bm);
            selectMode(this.args.mode);
            // Spoken after selectMode, which has already spoken the selected mode's label.
            SpeechPlayer.getInstance(activity.getApplicationContext()).speakText(activity.getString(R.string.easy_popup_voice_support_title));
        }
        else {
            notifyResult(0, new EasyModeResult(popupId, -1));
        }
    }

    public static class ModeArgs implements PopupMarker {
        private int mode;    // 0: voice support off, otherwise on
        public ModeArgs(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Result handed to the listener; getPopupId2 returns the id of the popup that produced it.
     */
    public static class EasyModeResult implements PopupIdProvider {
        private String key;
        private int mode;    // selected mode, -1 when cancelled
        public EasyModeResult(String key, int mode){
            this.key = key;
            this.mode = mode;
        }

        @Override
        public String getPopupId2() {
            return key;
        }

        public int getMode() {
            return mode;
        }
    }
}
