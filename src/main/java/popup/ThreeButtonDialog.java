/*
 * Popup with a title, two labelled buttons and an optional close icon that reports which of the
 * three was used. show builds the dialog and a ThreeButtonData without checking the title, and
 * passes both with the listener to the screen navigator. showSimple does the same with null
 * labels. setData sets the texts, shows or hides the close icon, and speaks the title. Both
 * buttons report code 1 and are told apart by ThreeButtonResult.getResult (1 for left, -1 for
 * right). The close icon reports code 0 with result 0.
 */
package popup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import app.screen.ScreenNavigator;
import util.DrawableUtils;

public class ThreeButtonDialog
        extends DimmedPopupView
        implements View.OnClickListener
{
    private TextView titleView = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private ImageView cancelImage = null;

    public ThreeButtonDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_threebutton, null);
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.leftButton = (Button)rootLayout.findViewById(R.id.btn_left);
        this.rightButton = (Button)rootLayout.findViewById(R.id.btn_right);
        this.cancelImage = (ImageView)rootLayout.findViewById(R.id.img_cancel);
        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
        this.cancelImage.setOnClickListener(this);
        // The right button's background is fixed here. The left one is tinted from the theme's
        // main color in setData, so only the left follows the theme.
        DrawableUtils.applyPressedBackground(this.cancelImage);
        GlucoseUtils.setPressableBackground(this.rightButton, R.drawable.bg_popup_base_252525_bottom_right, -14342875);
    }

    /**
     * isCancelable only controls whether the close icon is visible; it is stored as showCancel.
     */
    public static ThreeButtonDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, String leftText, String rightText, boolean isCancelable)
    {
        ThreeButtonDialog popup = new ThreeButtonDialog(callingActivity, screenNavigator, id);
        ThreeButtonData data = new ThreeButtonData(title, leftText, rightText, isCancelable);
        screenNavigator.showPopup(popup, data, listener, null);
        return popup;
    }

    public static ThreeButtonDialog showSimple(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, boolean isCancelable)
    {
        return ThreeButtonDialog.show(callingActivity, screenNavigator, id, listener, title, null, null, isCancelable);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.btn_left: {
                this.notifyResult(1, new ThreeButtonResult(this.popupId, 1));
                break;
            }
            case R.id.btn_right: {
                // This uses the same code 1 as the left button, so listeners must read getResult
                // to tell -1 (right) from 1 (left).
                this.notifyResult(1, new ThreeButtonResult(this.popupId, -1));
                break;
            }
            case R.id.img_cancel: {
                // Apart from wrong data, the close icon is the only path that reports code 0.
                this.notifyResult(0, new ThreeButtonResult(this.popupId, 0));
                break;
            }
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        if (data == null || !(data instanceof ThreeButtonData)) {
            // Null or foreign data gives the same reply as tapping close: code 0, result 0.
            this.notifyResult(0, new ThreeButtonResult(this.popupId, 0));
        } else {
            ThreeButtonData threeData = (ThreeButtonData)data;
            GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
            // 0 and 8 are View.VISIBLE and View.GONE, so without showCancel the icon takes no
            // space.
            int visibility = threeData.showCancel ? 0 : 8;
            this.cancelImage.setVisibility(visibility);
            this.titleView.setText(threeData.title);
            // A null or empty label keeps the layout text.
            if (threeData.leftText != null && !threeData.leftText.equals("")) {
                this.leftButton.setText(threeData.leftText);
            }
            if (threeData.rightText != null && !threeData.rightText.equals("")) {
                this.rightButton.setText(threeData.rightText);
            }
            // The title is read aloud each time matching data is set, after the views are filled.
            SpeechPlayer.getInstance(this.activity).speakText(threeData.title);
        }
    }

    public static class ThreeButtonResult
            implements PopupIdProvider
    {
        private String resultId;
        /**
         * 1 for left, -1 for right, 0 for close or wrong data.
         */
        private int result;

        public ThreeButtonResult(String id, int result) {
            this.resultId = id;
            this.result = result;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }

        public int getResult() {
            return this.result;
        }
    }

    public static class ThreeButtonData
            implements PopupMarker
    {
        private String title;
        private String leftText;
        private String rightText;
        private boolean showCancel;

        public ThreeButtonData(String title, String leftText, String rightText, boolean showCancel) {
            this.title = title;
            this.leftText = leftText;
            this.rightText = rightText;
            this.showCancel = showCancel;
        }
    }

}
