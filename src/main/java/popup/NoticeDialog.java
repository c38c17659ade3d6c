/*
 * Two-button notice popup with a title and a scrollable body. show refuses a null or empty title
 * and returns null. Otherwise it builds the dialog, wraps title and content in NoticeData, and
 * passes them with the listener to the screen navigator. setData fills the two text views. The
 * left button reports code 1 and the right reports code 0, both with a NoticeResult holding the
 * popup id.
 */
package popup;

import android.text.method.ScrollingMovementMethod;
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

import app.screen.ScreenNavigator;

public class NoticeDialog
        extends DimmedPopupView
        implements View.OnClickListener
{
    private TextView titleView;
    private TextView contentView;
    private Button leftButton;
    private Button rightButton;

    public NoticeDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_notice, null);
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.contentView = (TextView)rootLayout.findViewById(R.id.txt_content);
        this.leftButton = (Button)rootLayout.findViewById(R.id.btn_left);
        this.rightButton = (Button)rootLayout.findViewById(R.id.btn_right);
        // ScrollingMovementMethod lets long content scroll inside the text view instead of being
        // cut off.
        this.contentView.setMovementMethod(new ScrollingMovementMethod());
        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
    }

    public static NoticeDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, String title, String content)
    {
        if (title == null || title.equals("")) {
            return null;
        }
        NoticeDialog popup = new NoticeDialog(callingActivity, screenNavigator, id);
        NoticeData data = new NoticeData(title, content);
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
        // There is no default case, so clicks from any other view report nothing.
        switch (view.getId()) {
            case R.id.btn_left: {
                this.notifyResult(1, new NoticeResult(this.popupId));
                break;
            }
            case R.id.btn_right: {
                this.notifyResult(0, new NoticeResult(this.popupId));
                break;
            }
        }
    }

    @Override
    public void setData(Object data)
    {
        super.setData(data);
        // Null or data of another type closes the exchange with code 0, the same reply as the
        // right button.
        if (data == null || !(data instanceof NoticeData)) {
            this.notifyResult(0, new NoticeResult(this.popupId));
        } else {
            NoticeData noticeData = (NoticeData)data;
            // Button labels are never changed here, so both keep their text from the layout.
            this.titleView.setText(noticeData.title);
            this.contentView.setText(noticeData.content);
        }
    }

    public static class NoticeResult
            implements PopupIdProvider
    {
        private String resultId;

        public NoticeResult(String id) {
            this.resultId = id;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }
    }

    public static class NoticeData
            implements PopupMarker
    {
        private String title;
        private String content;

        public NoticeData(String title, String subtitle) {
            // Delegates with null for both labels; the subtitle argument becomes content.
            this(title, subtitle, null, null);
        }

        public NoticeData(String title, String subtitle, String leftText, String rightText) {
            this.title = title;
            this.content = subtitle;
        }
    }

}
