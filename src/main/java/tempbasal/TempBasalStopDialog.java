/*
 * Builds the temporary-basal stop popup from a layout and fills its three values from a
 * TempBasalStatus, which show passes to ScreenNavigator.showPopup as the popup's data. setData
 * formats that status. A tap on either button reports through notifyResult with a
 * TempBasalStopResult, so the listener tells stop from keep only by the result code.
 */
package tempbasal;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.DimmedPopupView;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

import java.text.DecimalFormat;

/**
 * Shows the running temporary basal (rate in percent, duration in hours, elapsed minutes) and asks
 * whether to stop it. The left button reports code 1, the right button code 0; both return only
 * the popup id.
 */
public class TempBasalStopDialog extends DimmedPopupView implements View.OnClickListener {
    private Button leftButton;
    private Button rightButton;
    private TextView ratioValue;
    private TextView durationValue;
    private TextView elapsedValue;

    public TempBasalStopDialog(BaseActivity activity, ScreenNavigator navigator, String popupId) {
        super(activity, navigator, popupId);
        View root = View.inflate(activity, R.layout.popup_tempbasal_stop, null);
        // -1 is FrameLayout.LayoutParams.MATCH_PARENT, so the layout fills the popup in both
        // directions.
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        leftButton = (Button) root.findViewById(R.id.btn_left);
        rightButton = (Button) root.findViewById(R.id.btn_right);
        ratioValue = (TextView) root.findViewById(R.id.txt_ratio_value);
        durationValue = (TextView) root.findViewById(R.id.txt_duration_value);
        elapsedValue = (TextView) root.findViewById(R.id.txt_elapsed_value);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // The three title labels and the left button take the theme color; the right button stays
        // a fixed 0xFF252525.
        int color = Color.parseColor(ThemeColors.getInstance(activity).mainColor);
        ((TextView) root.findViewById(R.id.txt_ratio_title)).setTextColor(color);
        ((TextView) root.findViewById(R.id.txt_duration_title)).setTextColor(color);
        ((TextView) root.findViewById(R.id.txt_elapsed_title)).setTextColor(color);
        GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, color);
        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
    }

    /**
     * ratio in percent, duration in hours, elapsed in minutes, as the pump reports them.
     */
    public static TempBasalStopDialog show(BaseActivity activity, ScreenNavigator navigator, String popupId, PopupActionListener listener, int ratio, int duration, int elapsed) {
        TempBasalStopDialog popup = new TempBasalStopDialog(activity, navigator, popupId);
        // The status travels as the popup's data rather than through the constructor, so the
        // values are only shown once setData receives it.
        navigator.showPopup(popup, new TempBasalStatus(ratio, duration, elapsed), listener, null);
        return popup;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // Both buttons send the same result type; only the code differs, 1 here and 0
                // below.
                notifyResult(1, new TempBasalStopResult(popupId));
                break;
            case R.id.btn_right:
                notifyResult(0, new TempBasalStopResult(popupId));
                break;
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Any other data, null included, answers at once with code 0, just as the right button
        // does, and leaves the values unfilled.
        if (!(data instanceof TempBasalStatus)) {
            notifyResult(0, new TempBasalStopResult(popupId));
            return;
        }
        TempBasalStatus status = (TempBasalStatus) data;
        // The pattern "00" pads to at least two digits: 5 gives 05 and 24 gives 24.
        DecimalFormat df = new DecimalFormat("00");
        ratioValue.setText(status.ratio + "%");
        // Duration is whole hours, so the minutes part is always :00; a duration of 3 shows 03:00.
        durationValue.setText(df.format(status.duration) + ":00");
        // Elapsed minutes are split into hours and minutes: 75 gives 75 / 60 = 1 and 75 % 60 = 15,
        // shown as 01:15.
        elapsedValue.setText(df.format(status.elapsed / 60) + ":" + df.format(status.elapsed % 60));
    }

    public static class TempBasalStopResult implements PopupIdProvider {
        private String popupId;

        public TempBasalStopResult(String popupId) {
            this.popupId = popupId;
        }

        @Override
        public String getPopupId2() {
            return popupId;
        }
    }

    /**
     * Data carrier read only by setData; its package-private fields are set by the constructor.
     */
    public static class TempBasalStatus implements PopupMarker {
        int ratio;
        int duration;
        int elapsed;

        public TempBasalStatus(int ratio, int duration, int elapsed) {
            this.ratio = ratio;
            this.duration = duration;
            this.elapsed = elapsed;
        }
    }
}
