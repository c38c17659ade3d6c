/*
 * Popup that lists choices as tappable rows and reports which one was picked. showList refuses a
 * null or empty item array. Otherwise it builds the dialog and a ListData copy of the items, and
 * hands both with the listener to the screen navigator. setData clears the row container and
 * inflates one row per item. Each row has its own click handler that reports code 1 with the
 * item's index and title. The cancel button reports code 0 with index -1 and no value.
 */
package popup;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

import java.util.ArrayList;

import app.theme.GlucoseUtils;
import app.theme.ThemeColors;
import app.screen.ScreenNavigator;
import util.DrawableUtils;

public class ListSelectDialog
        extends DimmedPopupView
        implements View.OnClickListener
{
    private LinearLayout itemContainer = null;
    private Button cancelButton = null;

    /**
     * The cancel button's pressed background is set once here because it depends on neither the
     * data nor the theme, unlike the row colors applied in setData.
     */
    public ListSelectDialog(BaseActivity activity, ScreenNavigator navigator, String id) {
        super(activity, navigator, id);
        View rootLayout = View.inflate(activity, R.layout.popup_listselect, null);
        this.addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        this.itemContainer = (LinearLayout)rootLayout.findViewById(R.id.lay_listselct_addroot);
        this.cancelButton = (Button)rootLayout.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(this);
        GlucoseUtils.setPressableBackground(this.cancelButton, R.drawable.bg_popup_base_252525_bottom, -14342875);
    }

    public static ListSelectDialog showList(BaseActivity callingActivity, ScreenNavigator screenNavigator, String id, PopupView.PopupActionListener listener, ListItem ... items)
    {
        // Returns null without creating a popup, so callers must check the result; for example,
        // showList(a, n, "id", l) with no items gives null.
        if (items == null || items.length < 1) {
            return null;
        }
        ListSelectDialog popup = new ListSelectDialog(callingActivity, screenNavigator, id);
        ListData data = new ListData(items);
        screenNavigator.showPopup(popup, data, listener, null);
        return popup;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.btn_cancel: {
                // Index -1 and a null value mark a cancel, which sets it apart from any real row,
                // whose index is 0 or more.
                this.notifyResult(0, new ListResult(this.popupId, -1, null));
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
        // Wrong or missing data gets the same code 0, index -1 reply as a cancel.
        if (data == null || !(data instanceof ListData)) {
            this.notifyResult(0, new ListResult(this.popupId, -1, null));
        } else {
            ListData listData = (ListData)data;
            // Clearing first makes a second setData replace the rows instead of appending to them.
            this.itemContainer.removeAllViews();
            for (ListItem item : listData.items) {
                int layoutId;
                View view;
                // useTextItems defaults to false, so unless it is set, the icon layout is inflated
                // and its image is filled below.
                if (listData.useTextItems) {
                    layoutId = R.layout.popup_listselect_item;
                    view = View.inflate(this.activity, layoutId, null);
                } else {
                    layoutId = R.layout.popup_listselect_iconitem;
                    view = View.inflate(this.activity, layoutId, null);
                }
                TextView itemTitle = (TextView)view.findViewById(R.id.txt_item_title);
                // Concatenating with "" makes a null title show as the text "null" instead of
                // throwing.
                itemTitle.setText(""+item.title);
                view.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // indexOf compares with equals, which ListItem does not override, so the
                        // item is found by identity. With items [a, b, c], tapping b reports index
                        // 1. An instance passed twice reports its first position.
                        ListSelectDialog.this.notifyResult(1, new ListResult(ListSelectDialog.this.popupId, listData.items.indexOf(item), item.title));
                    }
                });
                if (!listData.useTextItems) {
                    ImageView image = (ImageView)view.findViewById(R.id.img_item_image);
                    // The icon string is turned into a bitmap through ThemeColors, not looked up
                    // as a drawable resource.
                    image.setImageBitmap(ThemeColors.getInstance(this.activity).getBitmap(item.icon));
                }
                DrawableUtils.applyPressedColors(view, 0, 855638016);
                // The title color is a state list built from a fixed color and the theme's main
                // color, so it follows the row's state.
                itemTitle.setTextColor(DrawableUtils.createColorStateList(-16777216, Color.parseColor(ThemeColors.getInstance(this.activity).mainColor)));
                // Each row fills the container width (-1) and wraps its content height (-2).
                this.itemContainer.addView(view, new LinearLayout.LayoutParams(-1, -2));
            }
        }
    }

    public static class ListResult
            implements PopupIdProvider
    {
        private String resultId;
        /**
         * Position in ListData.items, or -1 for a cancel or wrong data.
         */
        private int index;
        private String value;

        public ListResult(String id, int index, String value) {
            this.resultId = id;
            this.index = index;
            this.value = value;
        }

        @Override
        public String getPopupId2() {
            return this.resultId;
        }

        public int getIndex() {
            return this.index;
        }
    }

    public static class ListData
            implements PopupMarker
    {
        boolean useTextItems = false;
        private ArrayList<ListItem> items;

        /**
         * Copies the varargs into a new list, so later changes to the caller's array do not alter
         * the rows; a null or empty array gives an empty list.
         */
        public ListData(ListItem ... items) {
            if (this.items != null) {
                this.items.clear();
            } else {
                this.items = new ArrayList<>();
            }
            if (items != null && items.length > 0) {
                for (ListItem item : items) {
                    this.items.add(item);
                }
            }
        }
    }

    public static class ListItem {
        String title;
        String icon;

        public ListItem(String title, String icon) {
            this.title = title;
            this.icon = icon;
        }
    }

}
