/*
 * Shows a dimmed popup in which the user picks a bolus amount with an up/down control and a
 * delivery speed from three choices. The static show packs value, max, increment and type into
 * StepBolusData. setData sets up the controls, recolours them when the theme changes, and creates
 * a StepBolusResult holding zeros. The left button copies the chosen amount and speed into that
 * result and reports code 1. The right button reports code 0 with the result left at zero.
 */
package app.bolus.popup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;
import com.lormenix.anydana.widget.PopupButtonController;
import com.lormenix.anydana.widget.PopupUpDownController;

import app.screen.ScreenNavigator;

import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

import popup.OkCancelDialog;

import util.PrefsHelper;

import java.util.ArrayList;

public class StepBolusPopup extends DimmedPopupView implements View.OnClickListener
{

    public static StepBolusPopup show(BaseActivity a, ScreenNavigator c, String p1, PopupActionListener p2, int p3, int p4, int p5, int p6)
    {
        StepBolusPopup s = new StepBolusPopup(a, c, p1);
        // Arguments p3 to p6 map, in order, onto value, max, increment and type.
        StepBolusData data = new StepBolusData(p3, p4, p5, p6);
        c.showPopup(s, data, p2, null);
        return s;
    }

    private Button leftButton;
    private Button rightButton;

    private TextView subtitleText;
    private PopupUpDownController amountController;
    private PopupButtonController speedController;

    private StepBolusResult result;
    private String themeName = null;

    public StepBolusPopup(BaseActivity a, ScreenNavigator v, String s)
    {
        super(a, v, s);
        View root = View.inflate(a, R.layout.popup_bolus_stepbolus, null);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        // Looked up on the popup itself rather than on root; this works because root was added as
        // a child just above.
        subtitleText = (TextView)findViewById(R.id.txt_subtitle);
        amountController = (PopupUpDownController)findViewById(R.id.udc_bolusamount);
        speedController = (PopupButtonController)findViewById(R.id.bc_speed);
        leftButton = (Button)findViewById(R.id.btn_left);
        rightButton = (Button)findViewById(R.id.btn_right);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Only the right button gets a fixed background here, while the left one follows the theme
        // and is painted in setData.
        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    @Override
    public void onClick(final View v)
    {
        switch(v.getId())
        {
            case R.id.btn_left:
                // The controls are read only when the user confirms, so the result holds the final
                // choice and not intermediate values.
                result.amount = amountController.getValue();
                result.speed = speedController.getValue();
                notifyResult(1, result);
                break;

            case R.id.btn_right:
                // Cancel sends the result as created in setData, with amount and speed still 0.
                notifyResult(0, result);
                break;
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        // instanceof is false for null, so null data also ends here. The listener then gets an
        // OkCancelDialog.OkCancelResult rather than a StepBolusResult and must not assume the
        // result type.
        if (!(data instanceof StepBolusData)) {
            notifyResult(0, new OkCancelDialog.OkCancelResult(this.popupId));
            return;
        }

        StepBolusData c = (StepBolusData) data;
        result = new StepBolusResult(popupId, 0, 0);

        PrefsHelper prefs = PrefsHelper.getInstance(activity);
        String currentThemeName = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        // Recolours only when the stored theme differs from the cached name, so repeated setData
        // calls under one theme skip the repaint.
        if (themeName == null || !themeName.equals(currentThemeName)) {
            amountController.setTheme(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            speedController.setTheme(Color.parseColor(ThemeColors.getInstance(activity).mainColor));

            GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            themeName = currentThemeName;
        }

        // Types 1 to 3 pick a subtitle string; any other type hides the row with GONE so it takes
        // no space.
        switch (c.type) {
            case 1:
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(R.string.str_098);
                break;

            case 2:
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(R.string.str_099);
                break;

            case 3:
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(R.string.str_100);
                break;

            default:
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
                break;
        }

        // The step size and the upper limit are applied before the starting value.
        amountController.setInc(c.increment);
        amountController.setMax(c.max);
        amountController.setValue(c.value);

        // The labels are in the same order as BolusInjectionPopup maps speed codes: default "12",
        // then 1 as "30", then 2 as "60".
        ArrayList<String> list = new ArrayList<>();
        list.add("12");
        list.add("30");
        list.add("60");
        speedController.setStringViewArray(list);
    }

    public static class StepBolusResult implements PopupIdProvider {

        /**
         * amount and speed are package-private because onClick writes them directly before
         * reporting.
         */
        int amount;
        int speed;
        private String name;

        @Override
        public String getPopupId2() {
            return name;
        }

        public int getAmount() {
            return amount;
        }

        public int getSpeed() {
            return speed;
        }

        public StepBolusResult(String s, int amount, int speed) {
            name = s;
            this.amount = amount;
            this.speed = speed;
        }
    }

    /**
     * Plain holder read directly in setData; value is the starting amount and increment the
     * control's step.
     */
    public static class StepBolusData implements PopupMarker {
        int max;
        int type;
        int value;
        int increment;

        public StepBolusData(int value, int max, int increment, int type) {
            this.value = value;
            this.max = max;
            this.increment = increment;
            this.type = type;
        }
    }
}
