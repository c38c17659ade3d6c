/*
 * Single-button confirmation popup that shows an optional title, a subtitle and one button whose
 * label can be replaced. The constructor inflates the layout and wires the button. The static
 * entry points then build the dialog, wrap the texts in a DoneData, and pass both with the
 * listener to the screen navigator. setData reads that DoneData into the views and colors.
 * Pressing the button reports code 1 with a DoneResult that carries the popup id.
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
import app.theme.ThemeColors;
import app.screen.ScreenNavigator;

public class DoneDialog
        extends DimmedPopupView
        implements View.OnClickListener
{
    private TextView titleView;
    private TextView subtitleView;
    private Button doneButton;

    /**
     * Inflates popup_done at full width and height (-1 is MATCH_PARENT) and looks up the three
     * views once, so setData and onClick work on the stored fields.
     */
    public DoneDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_done, null);
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        // Unlike the other dialogs here, this one sets the inherited cancelable flag to false.
        this.cancelable = false;
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.subtitleView = (TextView)rootLayout.findViewById(R.id.txt_subtitle);
        this.doneButton = (Button)rootLayout.findViewById(R.id.btn_done);
        this.doneButton.setOnClickListener(this);
    }

    /**
     * Passes null as the button label, so the text from the layout stays in place.
     */
    public static DoneDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, String subtitle)
    {
        return DoneDialog.showWithCallback(callingActivity, screenNavigator, id, listener, title, subtitle, null);
    }

    /**
     * The extra argument is the button label, not a listener. Title and subtitle are not checked,
     * so both may be null.
     */
    public static DoneDialog showWithCallback(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, String subtitle, String buttonText)
    {
        DoneDialog popup = new DoneDialog(callingActivity, screenNavigator, id);
        DoneData data = new DoneData(title, subtitle, buttonText);
        screenNavigator.showPopup(popup, data, listener, null);
        return popup;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.btn_done: {
                // Code 1 with the popup id lets the listener match the reply to this dialog.
                this.notifyResult(1, new DoneResult(this.popupId));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        if (data instanceof DoneData) {
            DoneData doneData = (DoneData)data;
            // The button background is tinted from the theme's main color on every setData, so the
            // color reflects the theme at the time data arrives.
            GlucoseUtils.setPressableBackground(this.doneButton, R.drawable.bg_popup_base_00a0e9_bottom, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
            // A null or empty title hides the title view and gives the subtitle the
            // main text color. Otherwise the subtitle takes the secondary text color.
            if (doneData.title == null || doneData.title.equals("")) {
                this.titleView.setVisibility(View.GONE);
                this.subtitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
            } else {
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.setText(doneData.title);
                this.subtitleView.setTextColor(Color.parseColor(ThemeColors.getInstance(this.activity).subTextColor));
            }
            this.subtitleView.setText(doneData.subtitle);
            // A null or empty label keeps the current button text; for example, passing "" leaves
            // whatever the layout or an earlier setData put there.
            if (doneData.buttonText != null && !doneData.buttonText.equals("")) {
                this.doneButton.setText(doneData.buttonText);
            }
        } else {
            // Data of any other type, including null, reports code 0 at once with this popup's id.
            this.notifyResult(0, new OkCancelDialog.OkCancelResult(this.popupId));
        }
    }

    public static class DoneResult
            implements PopupIdProvider
    {
        /**
         * Package-private, so it is readable within the popup package; getPopupId2 returns it.
         */
        String resultId;

        public DoneResult(String id) {
            this.resultId = id;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }
    }

    public static class DoneData
            implements PopupMarker
    {
        String title;
        String subtitle;
        String buttonText;

        public DoneData(String title, String subtitle, String buttonText) {
            this.title = title;
            this.subtitle = subtitle;
            this.buttonText = buttonText;
        }
    }

}
