/*
 * One-button popup showing a title, an icon drawable and content text. Both entry points build the
 * dialog and a TitleIconDoneData without validating anything, and hand them with the listener to
 * the screen navigator. setData fills the views, tints the button with the theme's main color, and
 * reads the content aloud. The button then reports code 1 with a TitleIconDoneResult holding the
 * popup id.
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

public class TitleIconDoneDialog
        extends DimmedPopupView
        implements View.OnClickListener
{
    private TextView titleView;
    private TextView contentView;
    private ImageView iconView;
    private Button doneButton;

    public TitleIconDoneDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_titleicondone, null);
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.contentView = (TextView)rootLayout.findViewById(R.id.txt_content);
        this.iconView = (ImageView)rootLayout.findViewById(R.id.img_icon);
        this.doneButton = (Button)rootLayout.findViewById(R.id.btn_done);
        this.doneButton.setOnClickListener(this);
    }

    public static TitleIconDoneDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, int iconResource, String content) {
        // Passes null as the button label, which keeps the layout text.
        return TitleIconDoneDialog.showWithCallback(callingActivity, screenNavigator, id, listener, title, iconResource, content, null);
    }

    /**
     * The icon is an int resource id, passed through unchanged to setImageResource.
     */
    public static TitleIconDoneDialog showWithCallback(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, int iconResource, String content, String doneText) {
        TitleIconDoneDialog popup = new TitleIconDoneDialog(callingActivity, screenNavigator, id);
        TitleIconDoneData data = new TitleIconDoneData(title, iconResource, content, doneText);
        screenNavigator.showPopup(popup, data, listener, null);
        return popup;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.btn_done: {
                this.notifyResult(1, new TitleIconDoneResult(this.popupId));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Null or other data reports code 0 at once, the only way this dialog produces code 0.
        if (data == null || !(data instanceof TitleIconDoneData)) {
            this.notifyResult(0, new TitleIconDoneResult(this.popupId));
        } else {
            TitleIconDoneData iconData = (TitleIconDoneData)data;
            // Tinted on every setData, so the color reflects the theme at the time data arrives.
            GlucoseUtils.setPressableBackground(this.doneButton, R.drawable.bg_popup_base_00a0e9_bottom, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
            this.titleView.setText(iconData.title);
            this.contentView.setText(iconData.content);
            // iconRes must name a drawable; the value is not checked here.
            this.iconView.setImageResource(iconData.iconRes);
            // A null or empty label keeps the current button text.
            if (iconData.doneText != null && !iconData.doneText.equals("")) {
                this.doneButton.setText(iconData.doneText);
            }

            // Speaks the content rather than the title.
            SpeechPlayer.getInstance(this.activity.getApplicationContext()).speakText(iconData.content);
        }
    }

    public static class TitleIconDoneResult
            implements PopupIdProvider
    {
        String resultId;

        public TitleIconDoneResult(String id) {
            this.resultId = id;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }
    }

    public static class TitleIconDoneData
            implements PopupMarker
    {
        String title;
        /**
         * Drawable resource id shown in the icon view.
         */
        int iconRes;
        String content;
        String doneText;

        /**
         * Arguments are stored in order: str as title, res as iconRes, content, and done as
         * doneText.
         */
        public TitleIconDoneData(String str, int res, String content, String done) {
            this.title = str;
            this.iconRes = res;
            this.content = content;
            this.doneText = done;
        }
    }

}
