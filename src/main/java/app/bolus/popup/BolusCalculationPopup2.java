/*
 * Computes a bolus from a carbohydrate amount and a carbohydrate ratio, shows it, and reports it
 * back when a button is pressed. create builds the popup and hands a CalcInput and the listener to
 * the navigator. setData stores that input, starts a fresh CalcResult, applies the theme, loads
 * both up/down controllers and calls updateBolus. Every value change on either controller goes
 * back through updateBolus, which writes into the shared calcResult and the bolus label. onClick
 * then sets a mode on calcResult and closes the popup through notifyResult.
 */
package app.bolus.popup;

import android.graphics.Color;
import android.view.View;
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
import com.lormenix.anydana.widget.PopupUpDownController;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.LocaleUtil;
import app.theme.ThemeColors;

import popup.OkCancelDialog;

import util.DrawableUtils;
import util.PrefsHelper;

import java.text.DecimalFormat;

public class BolusCalculationPopup2 extends DimmedPopupView implements View.OnClickListener, PopupUpDownController.ValueChangeListener {

    /**
     * Their values are the ch and cir of ch / cir in updateBolus.
     */
    private PopupUpDownController carbohydrateController, cirController;
    private TextView titleView, bolusView;
    /**
     * Stays null until setData accepts a CalcInput; updateBolus returns early while it is null.
     */
    private CalcInput calcInput;
    /**
     * Only created in setData, so onClick and updateBolus rely on setData having accepted a
     * CalcInput first.
     */
    private CalcResult calcResult;
    private Button confirmButton;
    /**
     * The theme name last applied; null makes the first setData apply the theme.
     */
    private String themeName = null;

    public BolusCalculationPopup2(BaseActivity activity, ScreenNavigator screenNavigator, String label) {
        super(activity, screenNavigator, label);

        View v = View.inflate(activity, R.layout.popup_bolus_subcalculation, null);
        addView(v, new FrameLayout.LayoutParams(-1, -1));

        carbohydrateController = (PopupUpDownController) findViewById(R.id.udc_carbohydrate);
        cirController = (PopupUpDownController) findViewById(R.id.udc_cir);
        titleView = (TextView) findViewById(R.id.txt_bolus_title);
        bolusView = (TextView) findViewById(R.id.txt_bolus);

        confirmButton = (Button) findViewById(R.id.btn_left);
        Button cancelButton = (Button) findViewById(R.id.btn_right);

        ImageView cancelImage = (ImageView)findViewById(R.id.img_cancel);

        carbohydrateController.setOnValueChangeListener(this);
        cirController.setOnValueChangeListener(this);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        cancelImage.setOnClickListener(this);
        DrawableUtils.applyPressedImage(cancelImage);

        GlucoseUtils.setPressableBackground(cancelButton, R.drawable.bg_popup_base_252525_bottom_right, 0xFF252525);
    }

    /**
     * Produces the bolus in hundredths of a unit. It first cuts ch / cir down to a multiple of the
     * step and caps it at maxBolus, then snaps it to the nearest step and caps it again. bolusStep
     * and maxBolus are in hundredths of a unit, so a step of 5 means 0.05 U.
     */
    private void updateBolus() {
        if (calcInput == null)
            return;

        double ch = carbohydrateController.getValue();
        double cir = cirController.getValue();

        double bolusstep = calcInput.bolusStep * 0.01;
        bolusstep = LocaleUtil.round(bolusstep, 2);
        double bolus =  ch / cir;
        bolus = Math.round(100*LocaleUtil.round(bolus, 2)) * 0.01; //cut off unneeded numbers
        //take down to current step range
        double stepRemainder = (int)Math.round(bolus*100) % (int)Math.round(bolusstep*100);
        stepRemainder = (int) (LocaleUtil.round(stepRemainder * 0.01, 2) * 100);
        bolus = LocaleUtil.round(bolus - stepRemainder * 0.01, 2);

        // The cap is compared in units because maxBolus is in hundredths; a negative value is
        // raised to 0.
        if (bolus > calcInput.maxBolus / 100.0)
            bolus = calcInput.maxBolus / 100.0;
        else if (bolus < 0)
            bolus = 0;

        // For steps of 0.1, 0.5 and 1.0 U, the value also goes through LocaleUtil.round with one
        // decimal.
        if(calcInput.bolusStep == 10 || calcInput.bolusStep == 50 || calcInput.bolusStep == 100) {
            bolus = LocaleUtil.round(bolus, 1);
        }
        // From here on, bolus holds whole hundredths.
        bolus = Math.round(bolus*100);
        // round to the nearest bolus step
        int remainder= (int)bolus%calcInput.bolusStep;
        // Rounds to the nearest step, with an exact half going down. With step 50, 730 leaves 30 >
        // 25 and goes up to 750, while 725 leaves 25 and goes down to 700.
        if ((calcInput.bolusStep/2)<remainder){
            bolus= ((int)bolus-remainder)+calcInput.bolusStep;
        }
        else{
            bolus=(int)bolus-remainder;//rounds to lowest bolusstep
        }
        calcResult.bolus = (int) bolus;

        // Rounding up can pass the cap. With maxBolus 1040 and step 50, 1040 leaves 40, becomes
        // 1050, and is cut back to 1040.
        if (calcResult.bolus > calcInput.maxBolus)
            calcResult.bolus = calcInput.maxBolus;

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // Shows hundredths as units, so 450 becomes "4.50".
        bolusView.setText(decimalFormat.format(calcResult.bolus * 0.01));
    }

    /**
     * carbs and cir become controller values; maxBolus and bolusStep are in hundredths of a unit.
     */
    public static BolusCalculationPopup2 create(BaseActivity activity, ScreenNavigator screenNavigator, String label, PopupActionListener listener, int carbs, int cir, int maxBolus, int bolusStep) {
        BolusCalculationPopup2 calcPopup = new BolusCalculationPopup2(activity, screenNavigator, label);
        screenNavigator.showPopup(calcPopup, new CalcInput(carbs, cir, maxBolus, bolusStep), listener, null);

        return calcPopup;
    }

    @Override
    public void onValueChanged(PopupUpDownController upDownController, int newValue, boolean tracking) {
        updateBolus();
    }

    @Override
    public void onClick(View v) {
        // btn_left confirms with mode 1, the current carbohydrate value and code 1. btn_right also
        // closes with code 1, but with mode -1 and no carbohydrates, so a listener has to read the
        // mode to tell them apart. img_cancel gives mode 0 and code 0.
        switch (v.getId()) {
            case R.id.btn_left:
                calcResult.mode = 1;
                calcResult.carbohydrates = carbohydrateController.getValue();
                notifyResult(1, calcResult);
                break;

            case R.id.btn_right:
                calcResult.mode = -1;
                notifyResult(1, calcResult);
                break;
            case R.id.img_cancel:
                calcResult.mode = 0;
                notifyResult(0, calcResult);
                break;
        }
    }

    @Override
    public void setData(Object obj) {
        super.setData(obj);

        // Any other payload, null included, closes at once with code 0 and an OkCancelResult
        // instead of a CalcResult.
        if ((obj instanceof CalcInput) == false) {
            notifyResult(0, new OkCancelDialog.OkCancelResult(popupId));
            return;
        }

        this.calcInput = (CalcInput) obj;

        calcResult = new CalcResult(popupId, 0, 0, 0);

        String theme = PrefsHelper.getInstance(activity).getStringWithDefault("PREF_KEY_THEME_NAME", "blue");

        // Controllers, title and confirm button are recolored only when the preference differs
        // from the stored theme name.
        if (this.themeName == null || !this.themeName.equals(theme)) {
            carbohydrateController.setTheme(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            cirController.setTheme(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            titleView.setTextColor(Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            GlucoseUtils.setPressableBackground(confirmButton, R.drawable.bg_popup_base_00a0e9_bottom_left,
                    Color.parseColor(ThemeColors.getInstance(activity).mainColor));
            this.themeName = theme;
        }

        // The carbohydrate maximum comes from a preference with default 100; the ratio controller
        // is limited to 1 to 150.
        carbohydrateController.setMax(PrefsHelper.getInstance(activity).getIntWithDefault("PREF_KEY_OPTION_CARBOHYDRATE_MAX", 100));
        carbohydrateController.setValue(calcInput.carbohydrate);

        cirController.setMax(150);
        cirController.setMin(1);
        cirController.setValue(calcInput.insulinToCarbRatio);

        // Recomputes explicitly so the label matches the new input whether or not setValue fires
        // onValueChanged.
        updateBolus();
    }

    /**
     * The outer class reads these private fields directly; maxBolus and bolusStep are in
     * hundredths of a unit.
     */
    public static class CalcInput implements PopupMarker {

        private int carbohydrate, insulinToCarbRatio, maxBolus,bolusStep;

        CalcInput(int carbs, int cir, int maxBolus, int bolusstep) {
            this.carbohydrate = carbs;
            this.insulinToCarbRatio = cir;
            this.maxBolus = maxBolus;
            this.bolusStep = bolusstep;
        }
    }

    /**
     * getPopupId2 returns the popup id given in setData, getBolus returns hundredths of a unit,
     * and getMode returns the 1, -1 or 0 set in onClick.
     */
    public static class CalcResult implements PopupIdProvider {

        private int mode = 0, bolus = 0, carbohydrates = 0;
        private String label;

        CalcResult(String label, int mode, int bolus, int carbohydrates) {
            this.label = label;
            this.mode = mode;
            this.bolus = bolus;
            this.carbohydrates = carbohydrates;
        }

        @Override
        public String getPopupId2() {
            return label;
        }

        public int getBolus() {
            return bolus;
        }

        public int getCarbohydrates() {
            return carbohydrates;
        }

        public int getMode() {
            return mode;
        }
    }
}
