/*
 * Two-button confirmation popup with a title and body text, whose button arrangement depends on
 * which labels are given. show refuses a null or empty title and returns null. Otherwise it builds
 * the dialog and a TitleOkCancelData, and passes both with the listener to the screen navigator.
 * setData sets title and content, applies non-empty labels, chooses one of three button
 * arrangements, and reads the content aloud. The left button reports code 1 and the right code 0,
 * each with a TitleOkCancelResult holding the popup id.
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

public class TitleOkCancelDialog
        extends DimmedPopupView
        implements View.OnClickListener
{
    private TextView titleView;
    private TextView contentView;
    private Button leftButton;
    private Button rightButton;

    public TitleOkCancelDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_titleokcancel, null);
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.contentView = (TextView)rootLayout.findViewById(R.id.txt_content);
        this.leftButton = (Button)rootLayout.findViewById(R.id.btn_left);
        this.rightButton = (Button)rootLayout.findViewById(R.id.btn_right);
        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
    }

    public static TitleOkCancelDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, String content, String leftText, String rightText)
    {
        // Only the title is checked; content and both labels may be null.
        if (title == null || title.equals("")) {
            return null;
        }
        TitleOkCancelDialog popup = new TitleOkCancelDialog(callingActivity, screenNavigator, id);
        TitleOkCancelData data = new TitleOkCancelData(title, content, leftText, rightText);
        screenNavigator.showPopup(popup, data, listener, null);
        return popup;
    }

    @Override
    public String getPopupId() {
        // Returns the id passed to the constructor.
        return this.popupId;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.btn_left: {
                this.notifyResult(1, new TitleOkCancelResult(this.popupId));
                break;
            }
            case R.id.btn_right: {
                this.notifyResult(0, new TitleOkCancelResult(this.popupId));
                break;
            }
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        // Null or other data reports code 0, the same reply as the right button.
        if (data == null || !(data instanceof TitleOkCancelData)) {
            this.notifyResult(0, new TitleOkCancelResult(this.popupId));
        } else {
            Button targetButton;
            int resourceId;
            TitleOkCancelData okCancelData = (TitleOkCancelData)data;
            this.titleView.setText(okCancelData.title);
            this.contentView.setText(okCancelData.content);
            // Empty labels leave the layout text; visibility is decided after both labels are
            // handled.
            if (okCancelData.leftText != null && !okCancelData.leftText.equals("")) {
                this.leftButton.setText(okCancelData.leftText);
            }
            if (okCancelData.rightText != null && !okCancelData.rightText.equals("")) {
                this.rightButton.setText(okCancelData.rightText);
            }
            // Left label only: the left button fills the bottom with the full-width, theme-tinted
            // background, and the right button is removed.
            if (okCancelData.leftText != null && !okCancelData.leftText.equals("") && (okCancelData.rightText == null || okCancelData.rightText.equals(""))) {
                this.leftButton.setVisibility(View.VISIBLE);
                this.rightButton.setVisibility(View.GONE);
                GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
            } else if ((okCancelData.leftText == null || okCancelData.leftText.equals("")) && okCancelData.rightText != null && !okCancelData.rightText.equals("")) {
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
            // The content, not the title, is spoken, and it is passed on unchanged.
            SpeechPlayer.getInstance(this.activity.getApplicationContext()).speakText(okCancelData.content);
        }
    }

    public static class TitleOkCancelResult
            implements PopupIdProvider
    {
        private String resultId;

        public TitleOkCancelResult(String id) {
            this.resultId = id;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }
    }

    public static class TitleOkCancelData
            implements PopupMarker
    {
        private String title;
        /**
         * Body text, shown in the content view and spoken by setData.
         */
        private String content;
        private String leftText;
        private String rightText;

        public TitleOkCancelData(String title, String content, String leftText, String rightText) {
            this.title = title;
            this.content = content;
            this.leftText = leftText;
            this.rightText = rightText;
        }
    }

}
