/*
 * Lets the user move the popup's content between the centre and the bottom of the screen, then
 * reports the chosen gravity. The factory passes a LocationData to the navigator; setData reads
 * its gravity and calls updateLayout without animation. A tap on either row speaks a label and
 * calls updateLayout with animation. That call briefly enables the root's layout transitions and
 * posts hideRunnable to disable them 100 ms later. The gravity field is the state shared between
 * updateLayout and the left button, which reports it with index 1; the right button or wrong data
 * reports -1 with index 0.
 */
package easypopup;

import android.animation.LayoutTransition;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

public class LocationPopup extends DimmedPopupView implements View.OnClickListener {

    private ImageView centerImage;
    private ImageView bottomImage;
    private Button leftButton;

    /**
     * Starts at CENTER and is overwritten by each updateLayout call; the left button reports
     * whatever value it last held.
     */
    private int gravity = Gravity.CENTER;

    public LocationPopup(BaseActivity activity, ScreenNavigator screenNavigator, String tag) {
        super(activity, screenNavigator, tag);

        View view = View.inflate(activity, R.layout.popup_popuplocation_change, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout lay_add = (LinearLayout) view.findViewById(R.id.lay_listselct_addroot);
        leftButton = (Button) view.findViewById(R.id.btn_left);
        Button rightButton = (Button) view.findViewById(R.id.btn_right);

        View centerLayout = view.findViewById(R.id.lay_popuplocation_center);
        View bottomLayout = view.findViewById(R.id.lay_popuplocation_bottom);
        centerImage = (ImageView) view.findViewById(R.id.img_popuplocation_center);
        bottomImage = (ImageView) view.findViewById(R.id.img_popuplocation_bottom);

        // apply click listener
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        centerLayout.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);

        GlucoseUtils.setPressableBackground(rightButton,
                R.drawable.bg_popup_base_252525_bottom_right,
                0xFF252525);
        // The root gets a transition with every type disabled. updateLayout and hideRunnable
        // toggle the types on this same object, so both rely on it being installed here.
        ViewGroup lay_root = (FrameLayout)findViewById(R.id.lay_root);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
        lay_root.setLayoutTransition(layoutTransition);
    }

    /**
     * Applies a gravity to the content view's layout params and switches the radio image. With
     * enableTransition true, the transition types are enabled before the params change, so the
     * move animates. With false, as in setData, the content jumps straight to the position.
     */
    private void updateLayout(boolean enableTransition, int position) {
        gravity = position;
        if(enableTransition) {
            ViewGroup lay_root = (FrameLayout) findViewById(R.id.lay_root);
            LayoutTransition layoutTransition = lay_root.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        }

        // The params are fetched, changed and set back because setLayoutParams is what requests a
        // new layout; changing the gravity on the object alone would not.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.lay_content).getLayoutParams();
        lp.gravity = gravity;
        findViewById(R.id.lay_content).setLayoutParams(lp);

        // Only CENTER shows the centre image; any other gravity, such as BOTTOM, shows the bottom
        // one.
        if(gravity == Gravity.CENTER) {
            centerImage.setVisibility(View.VISIBLE);
            bottomImage.setVisibility(View.GONE);
        }
        else {
            centerImage.setVisibility(View.GONE);
            bottomImage.setVisibility(View.VISIBLE);
        }
        if(enableTransition) {
            // Removing any pending reset first means a series of quick taps leaves a single reset,
            // run 100 ms after the most recent tap.
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, 100);
        }
    }

    // turns the layout transitions off again after an animated location change
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup lay_root = (FrameLayout)findViewById(R.id.lay_root);
            LayoutTransition layoutTransition = lay_root.getLayoutTransition();
            layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
        }
    };

    public static LocationPopup create(BaseActivity activity, ScreenNavigator screenNavigator,
                                      String tag, PopupActionListener listener, int pos) {
        LocationPopup popup = new LocationPopup(activity, screenNavigator, tag);

        // The pos given here becomes the starting gravity applied in setData. For example,
        // Gravity.BOTTOM opens with the content at the bottom and the bottom image shown.
        LocationData args = new LocationData(pos);
        screenNavigator.showPopup(popup, args, listener, null);

        return popup;
    }

    @Override
    public void onClick(View v) {
        // Index 1 carries the current gravity; index 0 carries -1 as the cancel marker.
        if(v.getId() == R.id.btn_left) {
            notifyResult(1, new LocationResult(popupId, gravity));
        }
        else if(v.getId() == R.id.btn_right) {
            notifyResult(0, new LocationResult(popupId, -1));
        }
        else if(v.getId() == R.id.lay_popuplocation_center) {
            // The label is spoken before the layout moves. Both rows go through updateLayout even
            // when the tapped position is already the current one.
            SpeechPlayer.getInstance(activity.getApplicationContext()).speakText(activity.getString(R.string.str_308));
            updateLayout(true, Gravity.CENTER);
        }
        else if(v.getId() == R.id.lay_popuplocation_bottom) {
            SpeechPlayer.getInstance(activity.getApplicationContext()).speakText(activity.getString(R.string.str_309));
            updateLayout(true, Gravity.BOTTOM);
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Null or any other type reports a cancel and returns before anything is themed or laid
        // out.
        if(data == null || !(data instanceof  LocationData)) {
            notifyResult(0, new LocationResult(popupId, -1));
            return;
        }
        LocationData args = (LocationData) data;

        GlucoseUtils.setPressableBackground(leftButton,
                R.drawable.bg_popup_base_00a0e9_bottom_left,
                Color.parseColor(ThemeColors.getInstance(activity).mainColor));

        // Both images share one bitmap; updateLayout decides which one is visible.
        Bitmap bm = ThemeColors.getInstance(activity).getBitmap("icon_radio_on");
        centerImage.setImageBitmap(bm);
        bottomImage.setImageBitmap(bm);

        // Passing false keeps the initial placement unanimated.
        updateLayout(false, args.gravity);
        SpeechPlayer.getInstance(activity.getApplicationContext()).speakText(activity.getString(R.string.easy_voice_popuplocation));
    }

    public static class LocationData implements PopupMarker {
        /**
         * updateLayout writes this value straight into the content's layout params as a Gravity
         * value, so CENTER or BOTTOM are the values the rows themselves produce.
         */
        private int gravity;
        public LocationData(int gravity) {
            this.gravity = gravity;
        }
    }

    public static class LocationResult implements PopupIdProvider {
        private String key;
        private int mode;    // selected gravity, -1 when cancelled
        public LocationResult(String key, int mode){
            this.key = key;
            this.mode = mode;
        }

        @Override
        public String getPopupId2() {
            return key;
        }

        public int getMode() {
            return mode;
        }
    }
}
