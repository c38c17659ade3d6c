/*
 * A single swatch in a theme color list: a circle image chosen from the theme enum and a check
 * mark shown or hidden by the caller. setColor keeps the theme's label so the caller can read back
 * which theme a swatch stands for, and index records its position, which stays -1 until setIndex
 * is called.
 */
package app.password;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.chain.R;

public class ThemeColorItemView extends FrameLayout {
    private ImageView colorImage = null;
    private ImageView checkImage = null;
    private int index = -1;
    /**
     * Empty until setColor runs; it then holds theme.getLabel(), not a color value.
     */
    private String color = "";

    public ThemeColorItemView(Context context) {
        super(context);
        View view = inflate(context, R.layout.widget_setting_item_theme_color, null);
        addView(view, new FrameLayout.LayoutParams(-1, -1));
        colorImage = (ImageView)view.findViewById(R.id.img_color);
        checkImage = (ImageView)view.findViewById(R.id.img_check);
    }

    public void setColor(AppResources.ThemeColor theme) {
        this.color = theme.getLabel();
        // Only the six listed themes set an image; any other value keeps the label but leaves the
        // previous image in place.
        switch (theme) {
            case BLUE:
                colorImage.setImageResource(R.drawable.theme_circle_01);
                break;
            case CYAN:
                colorImage.setImageResource(R.drawable.theme_circle_02);
                break;
            case GREEN:
                colorImage.setImageResource(R.drawable.theme_circle_03);
                break;
            case YELLOW:
                colorImage.setImageResource(R.drawable.theme_circle_04);
                break;
            case ORANGE:
                colorImage.setImageResource(R.drawable.theme_circle_05);
                break;
            case PINK:
                colorImage.setImageResource(R.drawable.theme_circle_06);
                break;
        }
    }

    public String getColor() { return color; }

    public void setCheck(boolean flag) {
        // GONE rather than INVISIBLE, so the hidden check mark takes no space in the layout.
        checkImage.setVisibility(flag ? VISIBLE : GONE);
    }

    public void setIndex(int index) {
        this.index = index;
    }
    public int getIndex() {
        return index;
    }
}
