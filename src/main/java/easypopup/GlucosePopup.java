/*
 * Shows a popup for adjusting a glucose value with plus and minus buttons in steps of 10, clamped
 * to 0 to 150 after each step. create passes a GlucoseData holding the starting value to
 * ScreenNavigator.showPopup. setData keeps that object as selection, shows the value and speaks
 * the title. adjustValue changes selection in place, then updates the text and speaks the new
 * number. The left button reports code 1 with the current value, and the right button reports code
 * 0 with -1.
 */
package easypopup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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

public class GlucosePopup extends DimmedPopupView implements View.OnClickListener {
    private Button plusButton;
    private Button minusButton;
    private Button leftButton;
    private Button rightButton;

    private TextView titleView;
    private TextView valueView;

    /**
     * This is the same object that was given to setData, and its value is changed in place; it
     * stays null until setData accepts a GlucoseData.
     */
    private GlucoseData selection;

    public static class GlucoseData implements PopupMarker {
        private int value;

        public GlucoseData(int value) {
            this.value = value;
        }
    }

    public static class GlucoseResult implements PopupIdProvider {
        private String label;
        private int value;

        public GlucoseResult(String label, int value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String getPopupId2() {
            return this.label;
        }

        public int getValue() {
            return value;
        }
    }

    public GlucosePopup(final BaseActivity activity, final ScreenNavigator screenNavigator, final String label) {
        super(activity, screenNavigator, label);

        final View rootView = inflate(activity, R.layout.popup_easy_glucose, null);
        addView(rootView, new FrameLayout.LayoutParams(-1, -1));

        titleView = rootView.findViewById(R.id.txt_title);
        valueView = rootView.findViewById(R.id.txt_value);

        plusButton = rootView.findViewById(R.id.btn_plus);
        minusButton = rootView.findViewById(R.id.btn_minus);
        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);

        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // The title is a format string with the glucose menu label inserted; setData later speaks
        // this same text.
        titleView.setText(this.activity.getString(R.string.easy_setting_format, this.activity.getString(R.string.easy_option_menu_glucose)));

        // apply pressable backgrounds
        GlucoseUtils.setPressableBackground(rightButton, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    private void adjustValue(boolean plus) {
        if(plus == true) {
            // Clamping happens only after a step, so a starting value outside 0 to 150 is kept
            // until a button is pressed. For example, 145 plus 10 gives 155, which is clamped to
            // 150, and 5 minus 10 gives -5, which is clamped to 0.
            selection.value += 10;
            if(selection.value > 150) selection.value = 150;
        }
        else {
            selection.value -= 10;
            if(selection.value < 0) selection.value = 0;
        }

        // The same formatted number is both displayed and spoken.
        valueView.setText(String.format("%d", selection.value));
        SpeechPlayer.getInstance(activity).speakText(String.format("%d", selection.value));
    }

    public static GlucosePopup create(final BaseActivity activity, final ScreenNavigator screenNavigator, String label, final PopupActionListener popupActionListener, final int glucose) {

        final GlucosePopup popupView = new GlucosePopup(activity, screenNavigator, label);
        screenNavigator.showPopup(popupView, new GlucoseData(glucose), popupActionListener, null);
        return popupView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.btn_left) {
            notifyResult(1, new GlucoseResult(popupId, selection.value));
        }
        else if(id == R.id.btn_right) {
            // Cancelling reports -1 regardless of any adjustments made.
            notifyResult(0, new GlucoseResult(popupId, -1));
        }
        else if(id == R.id.btn_plus) {
            adjustValue(true);
        }
        else if(id == R.id.btn_minus) {
            adjustValue(false);
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // Anything other than a GlucoseData, null included, reports code 0 with -1 and skips the
        // setup below, leaving selection null.
        if(data instanceof GlucoseData == false) {
            notifyResult(0, new GlucoseResult(popupId, -1));
            return;
        }

        selection = (GlucoseData)data;

        // The confirm button is styled with the theme's mainColor here, once data has arrived.
        GlucoseUtils.setPressableBackground(leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(activity).mainColor));
        valueView.setText(String.format("%d", selection.value));
        SpeechPlayer.getInstance(activity).speakText(titleView.getText().toString());
    }
}
