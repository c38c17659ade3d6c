/*
 * Shows a dimmed popup with an up/down control for one glucose value. show builds the dialog and
 * hands the navigator a RefGlucoseData with the starting mg/dL value and the unit. setData then
 * sets isMgdl and gives the control the range, step and format for that unit. onClick turns the
 * control's value back into mg/dL and wraps it in a RefGlucoseResult, whose save method stores it
 * with the current time.
 */
package dialog;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.DimmedPopupView;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.widget.PopupUpDownController;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import util.PrefsHelper;

/**
 * Entry of a reference glucose value. The value is shown in mg/dL when unit is 0, otherwise in
 * mmol/L, and is always reported in mg/dL. OK reports code 1 with the value, cancel code 0.
 */
public class RefGlucoseDialog extends DimmedPopupView implements View.OnClickListener {
    private TextView titleView = null;
    private PopupUpDownController glucoseController = null;
    private Button leftButton = null;
    private Button rightButton = null;
    /**
     * Set in setData and read in onClick, which must agree on the unit of the controller's value;
     * stays true until setData sets it otherwise.
     */
    private boolean isMgdl = true;

    public RefGlucoseDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_ref_glucose, null);
        // -1 is MATCH_PARENT in both directions, so the inflated layout fills the popup.
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.glucoseController = (PopupUpDownController)rootLayout.findViewById(R.id.udc_glucose);
        this.leftButton = (Button)rootLayout.findViewById(R.id.btn_left);
        this.rightButton = (Button)rootLayout.findViewById(R.id.btn_right);
        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
        this.titleView.setText(R.string.setting_ref_glucose);
        // The right button's background is fixed here, while the left one follows the theme colour
        // and is set in setData.
        GlucoseUtils.setPressableBackground(this.rightButton, R.drawable.bg_popup_base_252525_bottom_right, -14342875);
    }

    public static RefGlucoseDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, int mgdl, int unit) {
        RefGlucoseDialog popup = new RefGlucoseDialog(callingActivity, screenNavigator, id);
        // mgdl must be in mg/dL whatever unit says, because setData converts it for display.
        screenNavigator.showPopup(popup, new RefGlucoseData(mgdl, unit), listener, null);
        return popup;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left: {
                // In the conversion below, value * 18 is computed as an int before the division by
                // 100f, so rounding happens only once, at the end.
                int value = this.glucoseController.getValue();
                // mmol/L is held in hundredths: 5.50 mmol/L is 550, which is 99 mg/dL.
                int mgdl = this.isMgdl ? value : Math.round(value * 18 / 100f);
                // The activity travels with the result so that save can reach the preferences
                // later.
                this.notifyResult(1, new RefGlucoseResult(this.popupId, mgdl, this.activity));
                break;
            }
            case R.id.btn_right:
                this.notifyResult(0, new RefGlucoseResult(this.popupId, 0, this.activity));
                break;
        }
    }

    @Override
    public void setData(Object data) {
        // super.setData always runs first, even when the data has the wrong type.
        super.setData(data);
        if (!(data instanceof RefGlucoseData)) {
            // Data of any other type, null included, reports code 0 with value 0 before any
            // control is set up.
            this.notifyResult(0, new RefGlucoseResult(this.popupId, 0, this.activity));
            return;
        }
        RefGlucoseData glucoseData = (RefGlucoseData)data;
        // Only unit 0 selects mg/dL; every other number selects mmol/L.
        this.isMgdl = glucoseData.unit == 0;
        // ThemeColors gives the colour as a string for Color.parseColor, which throws
        // IllegalArgumentException on a string it cannot parse.
        GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
        this.glucoseController.setTheme(Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
        if (this.isMgdl) {
            this.glucoseController.setMax(400);
            this.glucoseController.setMin(40);
            this.glucoseController.setInc(1);
            this.glucoseController.setFormatter("0");
            this.glucoseController.setFormatInc(1);
            this.glucoseController.setValueUnit(R.string.str_031);
            // The limits are set before the value, so the value is applied against this unit's
            // range.
            this.glucoseController.setValue(glucoseData.mgdl);
        } else {
            // Converted with value * 18 / 100, the limits 220 and 2220 give 39.6 and 399.6, which
            // round to the 40 and 400 of the mg/dL branch; one step of 10 equals 1.8 mg/dL.
            this.glucoseController.setMax(2220);
            this.glucoseController.setMin(220);
            this.glucoseController.setInc(10);
            this.glucoseController.setFormatter("0.0");
            this.glucoseController.setFormatInc(0.01);
            this.glucoseController.setValueUnit(R.string.str_032);
            // Converts mg/dL to hundredths of mmol/L: 99 gives 9900 / 18 = 550.
            this.glucoseController.setValue(Math.round(glucoseData.mgdl * 100 / 18f));
        }
        SpeechPlayer.getInstance(this.activity).speakText(this.titleView.getText().toString());
    }

    /**
     * Carries the starting value into setData, where the outer class reads the private fields
     * directly, as Java allows for nested classes.
     */
    public static class RefGlucoseData implements PopupMarker {
        private int mgdl;
        private int unit;

        public RefGlucoseData(int mgdl, int unit) {
            this.mgdl = mgdl;
            this.unit = unit;
        }
    }

    /**
     * Built with the popup id, the value in mg/dL (0 on cancel or on wrong data) and the activity.
     */
    public static class RefGlucoseResult implements PopupIdProvider {
        private String resultId;
        private int value;
        private BaseActivity activity;

        public RefGlucoseResult(String id, int value, BaseActivity activity) {
            this.resultId = id;
            this.value = value;
            this.activity = activity;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }

        /**
         * The entered glucose in mg/dL.
         */
        public int getValue() {
            return this.value;
        }

        /**
         * Stores the value as the latest reference glucose, taken now.
         */
        public void save() {
            // Makes two separate puts under fixed keys; the time is wall-clock milliseconds from
            // when save is called, not from when the value was entered.
            PrefsHelper.getInstance(this.activity).put("PREF_KEY_CGM_REF_GLUCOSE_VALUE", this.value);
            PrefsHelper.getInstance(this.activity).put("PREF_KEY_CGM_REF_GLUCOSE_TIME", System.currentTimeMillis());
        }
    }
}
