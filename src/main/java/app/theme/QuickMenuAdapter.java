/*
 * Supplies views for a grid of quick-menu items, each showing an icon from ThemeColors, a title, a
 * selection marker and an optional delete button. getView inflates or reuses a row and hands it to
 * ItemViewHolder.bind. bind reads the adapter state set through the setters: the selected index,
 * the edit mode and the position where deletable items begin. Taps on a delete button go back
 * through OnDeleteListener with the item last bound to that row.
 */
package app.theme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;

import java.util.ArrayList;

import adapter.BaseListAdapter;
import menu.MenuItem2;
import util.AddressUtils;
import util.DrawableUtils;

/**
 * Defines the adapter class for main grid menu <br>
 */
public class QuickMenuAdapter extends BaseListAdapter {

    public interface OnDeleteListener {
        public void onDelete(MenuItem2 item);
    }

    /**
     * -1 means nothing is selected. Other values are compared with the 0 to 3 index that bind
     * derives from the item key.
     */
    private int selectedMenuIndex = -1;
    /**
     * Items before this position never show a delete button.
     */
    private int deleteStartPosition = 0;
    private boolean editMode = false;
    private int baseItemHeight = 366;
    private int itemHeight = 366;
    private Context context;
    private OnDeleteListener listener = null;

    /**
     * Order matters here: the base height is read from resources before setItemOffset(0) copies it
     * into itemHeight.
     */
    public QuickMenuAdapter(Context context) {
        super(context, 3);

        this.context = context;
        setBaseItemHeight(context.getResources().getDimensionPixelOffset(R.dimen.xxh_366pixels));
        setItemOffset(0);
    }

    private void setBaseItemHeight(int height) {
        this.baseItemHeight = height;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_sub_main_grid_item, null);
            // The item height is set only when a view is created; reused views keep the params
            // they were made with.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            viewHolder = new ItemViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        viewHolder.bind(position, getItem(position));
        return convertView;
    }

    @Override
    public MenuItem2 getItem(int position) {
        try {
            return (MenuItem2) super.getItem(position);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Sets the delete start position
     * @param position The start position
     */
    public void setDeleteStartPosition(int position) {
        this.deleteStartPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Sets the edit mode
     * @param editMode If true, on delete btn will visible
     */
    public void setEditMode(boolean editMode) {
        // Unlike the other setters, this does not call notifyDataSetChanged, so visible rows
        // change only when they are next bound.
        this.editMode = editMode;
    }

    /**
     * Sets the item height offset
     * @param offset The offset
     */
    public void setItemOffset(int offset) {
        // New rows get the base height plus the offset, so a base of 366 plus 20 gives 386 pixels.
        itemHeight = baseItemHeight + offset;
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<MenuItem2> menuList) {
        setList(menuList);
    }

    /**
     * Sets the delete listener
     */
    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the current menu select index
     * @param index - Selected menu index
     */
    public void setSelectedMenuIndex(int index) {
        selectedMenuIndex = index;
        notifyDataSetChanged();
    }

    private class ItemViewHolder {

        private ImageView backgroundImage;
        private ImageView mainImage;
        private ImageView selectedImage;
        private ImageView deleteImage;
        private TextView titleText;

        private MenuItem2 item;

        ItemViewHolder(View view) {
            backgroundImage = (ImageView) view.findViewById(R.id.img_main_bg);
            mainImage = (ImageView) view.findViewById(R.id.img_main);
            selectedImage = (ImageView) view.findViewById(R.id.img_sel);
            deleteImage = (ImageView) view.findViewById(R.id.img_del);
            titleText = (TextView) view.findViewById(R.id.txt_title);

            // Registered once per holder. The listener receives whichever item the holder stores
            // at the moment of the click.
            deleteImage.setOnClickListener(view1 -> onDeleteClicked(view1));

            DrawableUtils.applyPressedImage(backgroundImage);
        }

        private void onDeleteClicked(View view) {
            // Nothing happens when no listener is set. item is null until bind has completed for
            // this row.
            if(listener!=null)
                listener.onDelete(item);
        }

        public void bind(int position, MenuItem2 item) {

            if (item != null) {

                try {

                    mainImage.setImageBitmap(ThemeColors.getInstance(context).getBitmap(item.getIcon()));

                    String key = item.getKey();
                    int menuIndex = -1;
                    // Only four keys map to a selection index from 0 to 3. Any other key keeps -1
                    // and never shows the selection marker.
                    if (AddressUtils.isEqual(key, "QUICK_MENU_16")) {
                        menuIndex = 0;
                    } else if (AddressUtils.isEqual(key, "QUICK_MENU_17")) {
                        menuIndex = 1;
                    } else if (AddressUtils.isEqual(key, "QUICK_MENU_18")) {
                        menuIndex = 2;
                    } else if (AddressUtils.isEqual(key, "QUICK_MENU_19")) {
                        menuIndex = 3;
                    }
                    if (selectedMenuIndex == -1 || menuIndex == -1)
                        selectedImage.setVisibility(View.GONE);
                    else
                        selectedImage.setVisibility(menuIndex == selectedMenuIndex ? View.VISIBLE : View.GONE);

                    // The delete button shows only in edit mode, never on the ADD MENU item, and
                    // only from deleteStartPosition on. With a start of 2, positions 0 and 1 stay
                    // hidden.
                    if (!editMode || AddressUtils.isEqual(key, "ADD MENU")) {
                        deleteImage.setVisibility(View.GONE);
                    } else {
                        deleteImage.setVisibility(position < deleteStartPosition ? View.GONE : View.VISIBLE);
                    }

                    titleText.setText(context.getString(item.getTitleResId()));

                    // Recorded for onDeleteClicked, so the delete button reports the item this row
                    // was last bound to.
                    this.item = item;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
