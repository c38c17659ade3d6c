/*
 * Builds the temporary-basal start popup from a layout, colors its two pickers and buttons from
 * the theme, and reports the user's choice through notifyResult with a TempBasalValue. show
 * creates the popup and hands it, with the caller's listener, to ScreenNavigator.showPopup. The
 * listener then gets the result code and the value when a button is tapped.
 */
package tempbasal;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.DimmedPopupView;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.widget.PopupUpDownController;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

/**
 * Popup that picks a temporary basal: the rate in percent of the basal (0 to 200, 100 changes
 * nothing) and the duration in hours (1 to 24). The left button reports code 1 with the picked
 * values, the right button code 0.
 */
public class TempBasalDialogs extends DimmedPopupView implements View.OnClickListener {
    private PopupUpDownController ratioPicker;
    private PopupUpDownController durationPicker;
    private Button leftButton;
    private Button rightButton;

    public TempBasalDialogs(BaseActivity activity, ScreenNavigator navigator, String popupId) {
        super(activity, navigator, popupId);
        View view = View.inflate(activity, R.layout.popup_tempbasal_start, null);
        // The inflated layout fills the whole popup. The views below are looked up in it, so their
        // ids must exist in that layout, or findViewById returns null and the calls below throw.
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        leftButton = (Button) view.findViewById(R.id.btn_left);
        rightButton = (Button) view.findViewById(R.id.btn_right);
        ratioPicker = (PopupUpDownController) view.findViewById(R.id.udc_ratio);
        durationPicker = (PopupUpDownController) view.findViewById(R.id.udc_duration);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Color.parseColor throws IllegalArgumentException if mainColor is not a color string. The
        // left button follows the theme, while the right one stays a fixed opaque 0xFF252525.
        int themeColor = Color.parseColor(ThemeColors.getInstance(activity).mainColor);
        ratioPicker.setTheme(themeColor);
        durationPicker.setTheme(themeColor);
        GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, themeColor);
        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
    }

    public static TempBasalDialogs show(BaseActivity activity, ScreenNavigator navigator, String popupId, PopupActionListener listener) {
        TempBasalDialogs popup = new TempBasalDialogs(activity, navigator, popupId);
        navigator.showPopup(popup, null, listener, null);
        return popup;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through without a result.
        switch (v.getId()) {
            case R.id.btn_left:
                // Reads both pickers at tap time, so the result holds whatever is on screen at
                // that moment.
                notifyResult(1, new TempBasalValue(popupId, ratioPicker.getValue(), durationPicker.getValue()));
                break;
            case R.id.btn_right:
                // The right button sends a fixed ratio of 100 and a duration of 0, so its value
                // never carries the pickers' settings.
                notifyResult(0, new TempBasalValue(popupId, 100, 0));
                break;
        }
    }

    /**
     * Result object; getPopupId2 lets the listener match it to the popup id that the popup was
     * shown with.
     */
    public static class TempBasalValue implements PopupIdProvider {
        private String popupId;
        private int ratio;
        private int duration;

        public TempBasalValue(String popupId, int ratio, int duration) {
            this.popupId = popupId;
            this.ratio = ratio;
            this.duration = duration;
        }

        @Override
        public String getPopupId2() {
            return popupId;
        }

        /**
         * Percent of the basal rate.
         */
        public int getRatio() {
            return ratio;
        }

        /**
         * Hours.
         */
        public int getDuration() {
            return duration;
        }
    }
}
