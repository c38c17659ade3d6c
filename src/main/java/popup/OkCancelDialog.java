/*
 * Confirmation popup with a title and up to two buttons whose labels, visibility and backgrounds
 * depend on which labels are supplied. Both entry points refuse a null or empty title and return
 * null. Otherwise an OkCancelData carries the title and labels through the screen navigator to
 * setData. setData picks one of three button arrangements, then speaks the title through
 * SpeechPlayer. The left button reports code 1 and the right code 0, each with an OkCancelResult
 * holding the popup id; DoneDialog also builds this result type.
 */
package popup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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

public class OkCancelDialog
        extends DimmedPopupView
        implements View.OnClickListener
{
    private TextView titleView = null;
    private Button leftButton = null;
    private Button rightButton = null;

    public OkCancelDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_okcancel, null);
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.leftButton = (Button)rootLayout.findViewById(R.id.btn_left);
        this.rightButton = (Button)rootLayout.findViewById(R.id.btn_right);
        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
    }

    public static OkCancelDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title)
    {
        // Null labels lead to the two-button arrangement, with the layout's own texts.
        return OkCancelDialog.showWithCallback(callingActivity, screenNavigator, id, listener, title, null, null);
    }

    public static OkCancelDialog showWithCallback(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, String leftText, String rightText)
    {
        // A null or empty title means no popup and a null return; for example, show(a, n, "id", l,
        // "") returns null.
        if (title == null || title.equals("")) {
            return null;
        }
        OkCancelDialog popup = new OkCancelDialog(callingActivity, screenNavigator, id);
        OkCancelData data = new OkCancelData(title, leftText, rightText);
        screenNavigator.showPopup(popup, data, listener, null);
        return popup;
    }

    @Override
    public String getPopupId() {
        return this.popupId;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left: {
                this.notifyResult(1, new OkCancelResult(this.popupId));
                break;
            }
            case R.id.btn_right: {
                this.notifyResult(0, new OkCancelResult(this.popupId));
                break;
            }
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        if (data instanceof OkCancelData) {
            Button targetButton;
            int resourceId;
            OkCancelData cancelData = (OkCancelData)data;
            this.titleView.setText(cancelData.title);
            // Labels are set only when non-empty, so empty ones keep the layout text; visibility
            // is decided separately below.
            if (cancelData.leftText != null && !cancelData.leftText.equals("")) {
                this.leftButton.setText(cancelData.leftText);
            }
            if (cancelData.rightText != null && !cancelData.rightText.equals("")) {
                this.rightButton.setText(cancelData.rightText);
            }
            // Left label only: the left button appears alone with the full-width bottom background
            // tinted in the theme's main color, and the right button is GONE.
            if (cancelData.leftText != null && !cancelData.leftText.equals("") && (cancelData.rightText == null || cancelData.rightText.equals(""))) {
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.GONE);
                GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
            } else if ((cancelData.leftText == null || cancelData.leftText.equals("")) && cancelData.rightText != null && !cancelData.rightText.equals("")) {
                this.leftButton.setVisibility(View.GONE);
                this.rightButton.setVisibility(View.VISIBLE);
                targetButton = this.rightButton;
                resourceId = R.drawable.bg_popup_base_252525_bottom;
                GlucoseUtils.setPressableBackground(targetButton, resourceId, -14342875);
            } else {
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.VISIBLE);
                GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
                targetButton = this.rightButton;
                resourceId = R.drawable.bg_popup_base_252525_bottom_right;
                GlucoseUtils.setPressableBackground(targetButton, resourceId, -14342875);
            }
            // The title is read aloud after the views are filled, each time matching data is set.
            SpeechPlayer.getInstance(this.activity.getApplicationContext()).speakText(cancelData.title);
        } else {
            // Wrong or null data gives code 0, the same reply as pressing the right button.
            this.notifyResult(0, new OkCancelResult(this.popupId));
        }
    }

    public static class OkCancelResult
            implements PopupIdProvider
    {
        /**
         * Final, so the id cannot change after construction.
         */
        private final String resultId;

        public OkCancelResult(String id) {
            this.resultId = id;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }
    }

    public static class OkCancelData
            implements PopupMarker
    {
        private String title;
        private String leftText;
        private String rightText;

        public OkCancelData(String title, String leftText, String rightText) {
            this.title = title;
            this.leftText = leftText;
            this.rightText = rightText;
        }
    }

}
