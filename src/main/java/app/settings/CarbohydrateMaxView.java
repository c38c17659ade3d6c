/*
 * Shows a settings screen with one slider for a carbohydrate maximum, stored as an integer
 * preference. onShow loads the stored value, using 100 when none is saved, and hooks up the
 * slider. After that, each slider change is written straight back to the same key through
 * onValueChanged. applyTheme recolors the slider only when the saved theme name differs from the
 * last one applied. A back press and the title's left button both go through handleBack, which
 * asks the navigator to remove this screen.
 */
package app.settings;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.SettingItemSlider;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;

import util.PrefsHelper;

public class CarbohydrateMaxView extends TitleBarScreen implements View.OnClickListener, SettingItemSlider.OnSettingSliderListener {

    private ScreenNavigator presenter = null;
    private boolean closing = false;
    private SettingItemSlider slider;
    /**
     * Name of the theme last pushed to the slider; it is null until the first applyTheme, so that
     * first call always recolors.
     */
    private String appliedTheme = null;

    public CarbohydrateMaxView(BaseActivity activity, ScreenNavigator p) {
        super(activity);
        presenter = p;
        View view = View.inflate(activity, R.layout.layout_setting_option, null);
        this.addView(view, new FrameLayout.LayoutParams(-1, -1));
        View rootView = view.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        setTitle(R.string.str_1022);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        slider = (SettingItemSlider) rootView.findViewById(R.id.item_carbohydrate_max);
    }


    /**
     * The closing flag makes repeated back presses start only one removal loop; the posted task
     * reposts itself every 100 ms until removeVisibleView returns true.
     */
    private void handleBack() {
        if (!closing) {
            closing = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!presenter.removeVisibleView()) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    @Override
    public void onValueChanged(final int id, int value) {

        if (id == R.id.item_carbohydrate_max) {
            logger.logDebug(tag, "OnSettingSliderListener = " + value);
            PrefsHelper.getInstance(context).put("PREF_KEY_OPTION_CARBOHYDRATE_MAX", value);
        }
    }

    @Override
    public void handleClick(View view) {
        final int id = view.getId();
    }

    @Override
    public void onShow() {
        applyTheme();
        // Cleared on each show so the screen can be closed again after being reopened.
        closing = false;

        Resources resources = getResources();

        slider.collapseSlider(false);
        slider.setShowUnit(true);
        slider.setUnit(resources.getString(R.string.str_033));
        slider.setValue(PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_OPTION_CARBOHYDRATE_MAX", 100));
        slider.setOnSettingSliderListener(this);
    }

    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.img_titlebase_left) {
            handleBack();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        String themeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        // Example: with no theme saved the name is "Blue", and a second show with the same name
        // skips the recolor.
        if (appliedTheme == null || !appliedTheme.equals(themeName)) {
            ThemeColors theme = ThemeColors.getInstance(context);

            int themeColor = Color.parseColor(theme.mainColor);

            slider.setTheme(themeColor);
            appliedTheme = themeName;
        }
    }
}
