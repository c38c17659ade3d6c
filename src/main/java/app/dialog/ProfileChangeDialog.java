/*
 * show builds the dialog and a ProfileChangeData and passes both to screenNavigator.showPopup.
 * setData, given that data, fills the views and speaks the title. Each tap becomes a
 * ProfileChangeResult carrying the popup id, so the listener can route it, and notifyResult passes
 * it on. profileData is set only in setData, so taps rely on valid data having arrived first.
 */
package app.dialog;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.DimmedPopupView;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;

import java.text.DecimalFormat;

import app.packet.ArrayPacket102;
import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import util.DrawableUtils;

/**
 * Asks whether an edited basal profile is saved. It shows the profile label and, when asked, the
 * daily total before and after the edit. Save reports result 1, discard -1 (both with code 1) and
 * the cancel icon 0 (code 0). The result carries the edited profile as the packet to send.
 */
public class ProfileChangeDialog extends DimmedPopupView implements View.OnClickListener {
    private TextView titleView = null;
    private TextView labelView = null;
    private TextView totalView = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private ImageView cancelImage = null;
    /**
     * Null until setData accepts a ProfileChangeData; onClick reads edited from it.
     */
    private ProfileChangeData profileData = null;

    public ProfileChangeDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_profile_change, null);
        // -1 by -1 is MATCH_PARENT in both directions, so the layout fills the dialog.
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = (TextView)rootLayout.findViewById(R.id.txt_title);
        this.labelView = (TextView)rootLayout.findViewById(R.id.txt_label);
        this.totalView = (TextView)rootLayout.findViewById(R.id.txt_total);
        this.leftButton = (Button)rootLayout.findViewById(R.id.btn_left);
        this.rightButton = (Button)rootLayout.findViewById(R.id.btn_right);
        this.cancelImage = (ImageView)rootLayout.findViewById(R.id.img_cancel);
        this.leftButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);
        this.cancelImage.setOnClickListener(this);
        // The cancel icon and the right button get their pressed-state backgrounds here; the left
        // button's background follows the theme colour and is set in setData.
        DrawableUtils.applyPressedBackground(this.cancelImage);
        GlucoseUtils.setPressableBackground(this.rightButton, R.drawable.bg_popup_base_252525_bottom_right, -14342875);
    }

    public static ProfileChangeDialog show(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener,
                                           String title, boolean showTotal, ArrayPacket102 original, String label, ArrayPacket102 edited, boolean isCancelable) {
        ProfileChangeDialog popup = new ProfileChangeDialog(callingActivity, screenNavigator, id);
        // isCancelable becomes showCancel, which shows or hides the cancel icon.
        ProfileChangeData data = new ProfileChangeData(title, showTotal, original, label, edited, isCancelable);
        // The listener receives the ProfileChangeResult that onClick or setData produces.
        screenNavigator.showPopup(popup, data, listener, null);
        return popup;
    }

    @Override
    public void onClick(View view) {
        // Every result carries the edited profile, even a discard or cancel, so the listener must
        // decide by result.
        switch (view.getId()) {
            case R.id.btn_left:
                this.notifyResult(1, new ProfileChangeResult(this.popupId, 1, this.profileData.edited));
                break;
            case R.id.btn_right:
                this.notifyResult(1, new ProfileChangeResult(this.popupId, -1, this.profileData.edited));
                break;
            case R.id.img_cancel:
                this.notifyResult(0, new ProfileChangeResult(this.popupId, 0, this.profileData.edited));
                break;
        }
    }

    /**
     * Missing or wrong data is reported like the cancel icon.
     */
    @Override
    public void setData(Object data) {
        super.setData(data);
        if (!(data instanceof ProfileChangeData)) {
            // The packet is null in this result, unlike the result of a tap.
            this.notifyResult(0, new ProfileChangeResult(this.popupId, 0, null));
            return;
        }
        this.profileData = (ProfileChangeData)data;
        // The left button takes the theme's main colour, parsed from its string form.
        GlucoseUtils.setPressableBackground(this.leftButton, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor));
        this.cancelImage.setVisibility(this.profileData.showCancel ? View.VISIBLE : View.GONE);
        this.titleView.setText(this.profileData.title);
        this.labelView.setText(this.profileData.label);
        // Rates are in hundredths, so a sum of 2400 shows as 24.00.
        DecimalFormat format = new DecimalFormat("0.00");
        // original and edited must both be set, because the sums are read even when the total is
        // hidden: sums of 2400 and 2650 show as "24.00 -> 26.50".
        this.totalView.setText(format.format(this.profileData.original.getSum() / 100d) + " -> " + format.format(this.profileData.edited.getSum() / 100d));
        this.totalView.setVisibility(this.profileData.showTotal ? View.VISIBLE : View.GONE);
        // The title is also spoken aloud.
        SpeechPlayer.getInstance(this.activity).speakText(this.profileData.title);
    }

    /**
     * The answer passed to the listener: the popup id, a result of 1, -1 or 0, and the edited
     * profile or null.
     */
    public static class ProfileChangeResult implements PopupIdProvider {
        private String resultId;
        private int result;
        private ArrayPacket102 packet;

        public ProfileChangeResult(String id, int result, ArrayPacket102 packet) {
            this.resultId = id;
            this.result = result;
            this.packet = packet;
        }

        @Override
        public String getPopupId2() {
            // Lets the listener route the answer by the id the dialog was shown with.
            return this.resultId;
        }

        /**
         * A result of 0 also comes from setData when its data is not a ProfileChangeData.
         */
        public int getResult() {
            return this.result;
        }

        /**
         * The edited profile, which saves it into its own slot.
         */
        public ArrayPacket102 getPacket() {
            return this.packet;
        }
    }

    /**
     * Holds the values that show passes along; the enclosing dialog reads its fields directly.
     */
    public static class ProfileChangeData implements PopupMarker {
        private String title;
        private boolean showTotal;
        private ArrayPacket102 original;
        private String label;
        private ArrayPacket102 edited;
        private boolean showCancel;

        public ProfileChangeData(String title, boolean showTotal, ArrayPacket102 original, String label, ArrayPacket102 edited, boolean showCancel) {
            this.title = title;
            this.showTotal = showTotal;
            this.original = original;
            this.label = label;
            this.edited = edited;
            this.showCancel = showCancel;
        }
    }
}
