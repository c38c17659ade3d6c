/*
 * Lets the user pick one of six color themes by swiping a ViewPager of preview images, tapping a
 * row of color swatches, or tapping previous and next areas, all of which move pressedThemeIndex.
 * The adapter's finishUpdate derives pressedThemeName and keeps one swatch checked. The saved
 * choice lives in preferences under PREF_KEY_THEME_INDEX and PREF_KEY_THEME_NAME, and the title's
 * right button is shown when a newly selected page differs from the saved index. Leaving with an
 * unsaved change, or tapping the right button, opens a confirm dialog whose handler either saves
 * the choice and runs ApplyThemeTask or just closes. Every close path checks applyScheduled and
 * retries host.removeVisibleView every 100 ms until it succeeds.
 */
package app.settings;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.password.ThemeColorItemView;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import popup.ThreeButtonDialog;
import util.AnimatorUtils;
import util.BitmapUtils;
import util.PrefsHelper;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;

import java.util.ArrayList;

public class ThemePage extends TitleBarScreen implements View.OnClickListener {

    private View rootView = null;

    private ViewPager themePager = null;
    private LayoutInflater inflater = null;
    private FrameLayout previewPrevLayout = null;
    private FrameLayout previewNextLayout = null;
    private HorizontalScrollView colorScroll = null;
    private LinearLayout colorContainer = null;

    /**
     * Six names whose count sets the page count, the swatch count and the indexes used in
     * ThemeColor.values(), the drawable switch and the theme_color_name array, so those must hold
     * at least as many entries.
     */
    private String[] colorNames = {"Blue", "Cyan", "Green", "Yellow", "Orange", "Pink"};

    /**
     * Pending selection, which can differ from the saved preferences until the dialog confirms it;
     * onShow reloads both from preferences.
     */
    private String pressedThemeName = "";
    private int pressedThemeIndex = 0;
    private ArrayList<ThemeColorItemView> colorItems = null;
    private ScreenNavigator host = null;
    /**
     * True when the dialog is opened from the back path and false when opened from the check
     * button; a cancel result only closes the page in the back case.
     */
    private boolean saveUponBack = true;
    /**
     * Set once a close retry loop is queued so no second loop starts; onShow clears it.
     */
    private boolean applyScheduled = false;


    private PopupView.PopupActionListener dialogProcessed = new PopupView.PopupActionListener() {
        @Override
        public void onPopupAction(int action, Object param) {
            // Results of any other type are ignored.
            if(param instanceof ThreeButtonDialog.ThreeButtonResult)
            {
                ThreeButtonDialog.ThreeButtonResult result = (ThreeButtonDialog.ThreeButtonResult)param;
                int resultVal = result.getResult();
                //result값이 -1이면 취소, 1이면 확인임
                if(resultVal == 1) {
                    // The choice is stored before ApplyThemeTask starts, so it is already saved
                    // when the task reloads ThemeColors.
                    PrefsHelper.getInstance(context).put("PREF_KEY_THEME_INDEX", pressedThemeIndex);
                    PrefsHelper.getInstance(context).put("PREF_KEY_THEME_NAME", pressedThemeName);
                    //set color task.
                    new ApplyThemeTask().execute();
                } else if (resultVal == -1) {
                    //현재 액티비티를 종료함
                    if(saveUponBack && !applyScheduled) {
                        // Cancel from the back path leaves without saving; cancel after the check
                        // button keeps the page open with the choice still pending.
                        applyScheduled = true;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!host.removeVisibleView()) {
                                    postDelayed(this, 100);
                                }
                            }
                        });
                    }
                    SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.str_090));
                } else {
                    // Any other result value only speaks a prompt and leaves the page and
                    // preferences as they are.
                    SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.str_025));
                }
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageSelected(int pos) {
            // The title button then shows only if the selection differs from the saved index, for
            // example saved 2 and selected 4.
            pressedThemeIndex = pos;
            int theme_index = PrefsHelper.getInstance(context).getInt("PREF_KEY_THEME_INDEX");
            if (theme_index != pos) {
                //Show title bar right button
                setTitleRightBtnVisible(View.VISIBLE);
                AnimatorSet animSet = new AnimatorSet();
                Animator alphaAnim = AnimatorUtils.alphaAnimator(getTitleRightBtn(), 300, 0f, 1f);
                animSet.play(alphaAnim);
            } else {
                //hide title right button
                setTitleRightBtnVisible(View.INVISIBLE);
            }
            // Speaks the localized name at the same position, so theme_color_name needs one entry
            // per page.
            String text = getResources().getStringArray(R.array.theme_color_name)[pos];
            SpeechPlayer.getInstance(context).speakText(text);
        }
    };


    /**
     * Builds the views once; the pager's adapter, listeners and selection are set in onShow each
     * time the page appears.
     */
    public ThemePage(BaseActivity parent, ScreenNavigator host) {
        super(parent);
        this.host = host;
        View inner = View.inflate(parent, R.layout.layout_setting_theme, null);
        this.addView(inner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.rootView = inner.findViewById(R.id.lay_root);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        themePager = (ViewPager) rootView.findViewById(R.id.pager_preview);
        previewPrevLayout = (FrameLayout) rootView.findViewById(R.id.lay_preview_prev);
        previewNextLayout = (FrameLayout) rootView.findViewById(R.id.lay_preview_next);
        colorScroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_color);
        colorContainer = (LinearLayout) rootView.findViewById(R.id.lay_theme_color);

        themePager.setClipToPadding(false);
        // A limit of five with six pages keeps every preview attached, since no page is more than
        // five away from the current one.
        themePager.setOffscreenPageLimit(5);
        colorScroll.setScrollContainer(true);

        previewPrevLayout.setOnClickListener(this);
        previewNextLayout.setOnClickListener(this);

        setTitle(R.string.str_301);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
        setTitleRightBtnImage(R.drawable.icon_ck);
        // Hidden until a page different from the saved theme is selected.
        setTitleRightBtnVisible(View.INVISIBLE);
        setOnTitleRightBtnClick(this);

    }

    @Override
    public void onShow() {
        applyTheme();
        applyScheduled = false;
        // Each showing starts from the saved theme and with no close loop pending.
        pressedThemeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        pressedThemeIndex = PrefsHelper.getInstance(context).getInt("PREF_KEY_THEME_INDEX");
        setTitleRightBtnVisible(View.INVISIBLE);

        // Swatches must exist before the adapter is set, because finishUpdate walks colorItems.
        populateColorItems();
        themePager.setAdapter(new ThemePagerAdapter(inflater));
        // Removing first keeps repeated onShow calls from registering the listener twice.
        themePager.removeOnPageChangeListener(pageListener);
        themePager.addOnPageChangeListener(pageListener);
        themePager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return false; //ViewPager로 터치이벤트가 전달되게 함
            }
        });
        // Jumps to the saved page without animation.
        themePager.setCurrentItem(pressedThemeIndex, false);
    }


    @Override
    public boolean onBackPressed() {
        confirmClose();
        return true;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.img_titlebase_left) {
            confirmClose();
        } else if (id == R.id.img_titlebase_right) {
            // Cleared so a cancel from this dialog does not close the page.
            saveUponBack = false;
            String content = context.getString(R.string.str_307);
            ThreeButtonDialog.showSimple(activity, host, "Setting_Theme_Close", dialogProcessed, content, saveUponBack);
        } else if (id == R.id.lay_preview_prev) {
            selectAdjacentTheme(true);
        } else if (id == R.id.lay_preview_next) {
            selectAdjacentTheme(false);
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
    }



    private void confirmClose() {
        // Marks the dialog, if shown, as opened from the back path.
        saveUponBack = true;
        String savedName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        int savedIndex = PrefsHelper.getInstance(context).getInt("PREF_KEY_THEME_INDEX");
        //Compare pressedThemeName and savedThemeName.
        //If two values are not equal, show confirm popup. otherwise close current activity
        if(pressedThemeIndex != savedIndex || !pressedThemeName.equals(savedName)) {
            // Example: saved index 2 and pager at 4, so the indexes differ and the dialog asks
            // before leaving.
            String content = context.getString(R.string.str_307);
            ThreeButtonDialog.showSimple(activity, host, "Setting_Theme_Close", dialogProcessed, content, saveUponBack);
        } else {
            //close current page
            if(!applyScheduled) {
                applyScheduled = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A false return reposts this runnable after 100 ms; the callback passed
                        // here speaks the back-key prompt.
                        if (!host.removeVisibleView(new BaseScreen.ResultCallback() {
                            @Override
                            public void onResult(int resultCode) {
                                //Read back voice
                                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
                            }
                        })) {
                            postDelayed(this, 100);
                        }
                    }
                });
            }
        }
    }

    private void populateColorItems() {
        // Built only on the first show; later shows reuse the swatches and rely on finishUpdate to
        // refresh their check marks.
        if(colorItems != null) return;
        colorItems = new ArrayList<>();
        for(int i=0; i<colorNames.length; i++) {
            final ThemeColorItemView itemView = new ThemeColorItemView(context);
            itemView.setIndex(i);
            // Swatch i takes ThemeColor value i, so the enum must have at least six values.
            itemView.setColor(AppResources.ThemeColor.values()[i]);
            itemView.setCheck(i == pressedThemeIndex);
            itemView.setOnClickListener(null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a swatch moves the pager with animation and unchecks every other
                    // swatch.
                    int index = ((ThemeColorItemView)v).getIndex();
                    pressedThemeIndex = index;
                    themePager.setCurrentItem(index, true);
                    //select only one item
                    for(int i=0; i<colorItems.size(); i++) {
                        ThemeColorItemView item = colorItems.get(i);
                        item.setCheck(item.getIndex() == index);
                    }
                }
            });
            colorItems.add(itemView);
            colorContainer.addView(itemView);
        }
    }
    /**
     * Steps the pending index by one within 0 to the last page. Example: with six pages count is
     * 5; at index 5 a next tap leaves it at 5, at index 0 a previous tap leaves it at 0, and the
     * pager is still told to show that index.
     */
    private void selectAdjacentTheme(boolean previous) {
        int count = themePager.getAdapter().getCount()-1;
        if(previous && pressedThemeIndex > 0) {
            pressedThemeIndex--;
        } else if(!previous && count > pressedThemeIndex) {
            pressedThemeIndex++;
        }
        themePager.setCurrentItem(pressedThemeIndex, true);
    }




    /***
     * Reload the theme colors and apply them to the activity
     */
    class ApplyThemeTask extends AsyncTask<String, String, String> {

        /**
         * Only the ThemeColors load runs on the worker thread; the spinner and every view change
         * are posted to the UI thread, and the page closes and announces the theme after
         * refreshTheme and hideOverlay.
         */
        @Override
        protected String doInBackground(String... param) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = context.getString(R.string.str_328);
                    activity.showBlurredSpinner(text, host);
                }
            });
            ThemeColors colors = ThemeColors.getInstance(context);
            //Load theme colors
            colors.load();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The status bar takes the new main color blended with opaque black at 0.2,
                    // and the window background takes the main color itself.
                    int pressColor = Color.parseColor(ThemeColors.getInstance(context).mainColor);
                    activity.setStatusBarColor(BitmapUtils.blendColors(pressColor, 0xff000000, 0.2f));
                    activity.setWindowBackground(pressColor);
                    activity.refreshTheme();
                    activity.hideOverlay();

                    // Skipped if a close loop is already queued from another path.
                    if(!applyScheduled) {
                        applyScheduled = true;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!host.removeVisibleView(new BaseScreen.ResultCallback() {
                                    @Override
                                    public void onResult(int resultCode) {
                                        //Get theme name list
                                        String[] names = getResources().getStringArray(R.array.theme_color_name);
                                        //Get pressed theme index
                                        int position = pressedThemeIndex;
                                        //Get theme name from name list.
                                        String themeName = names[position];
                                        //Read back voice
                                        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_theme_change, themeName));
                                    }
                                })) {
                                    postDelayed(this, 100);
                                }
                            }
                        });
                    }
                }
            });
            // No result is used, and the UI work is posted, so this returns right after the load.
            return null;
        }

    }


    // Pager adapter for the theme previews

    private class ThemePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        /**
         * Pages are six full-width preview images; the constructor only assigns the page's
         * inflater field, while pages are inflated from context.
         */
        public ThemePagerAdapter(LayoutInflater inflater) {
            ThemePage.this.inflater = inflater;
        }

        @Override
        public Object instantiateItem(View container, int pos) {
            int id = container.getId();
            //inflate page using pos
            View page = null;
            // Pages are only built for the preview pager; any other container gets a null page.
            if(id == R.id.pager_preview) {
                page = View.inflate(context, R.layout.widget_setting_item_theme_preview, null);
                ImageView previewImg = (ImageView) page.findViewById(R.id.img_preview);

                // Positions 0 to 5 map to the six preview drawables; any other position keeps the
                // layout's own image.
                switch (pos) {
                    case 0:
                        previewImg.setImageResource(R.drawable.theme_01);
                        break;
                    case 1:
                        previewImg.setImageResource(R.drawable.theme_02);
                        break;
                    case 2:
                        previewImg.setImageResource(R.drawable.theme_03);
                        break;
                    case 3:
                        previewImg.setImageResource(R.drawable.theme_04);
                        break;
                    case 4:
                        previewImg.setImageResource(R.drawable.theme_05);
                        break;
                    case 5:
                        previewImg.setImageResource(R.drawable.theme_06);
                        break;
                    default:
                        break;
                }
                ((ViewPager)container).addView(page, 0);
            }

            return page;
        }

        /**
         * Runs after each pager update, so the pending name follows pressedThemeIndex, taken from
         * the ThemeColor label rather than colorNames, and exactly one swatch stays checked.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            //Set selected theme name
            pressedThemeName = AppResources.ThemeColor.values()[pressedThemeIndex].getLabel();
            //Set check mark in color view
            for(int i=0; i<colorItems.size(); i++) {
                ThemeColorItemView item = colorItems.get(i);
                item.setCheck(item.getIndex() == pressedThemeIndex);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity comparison matches
            // them.
            return view == object;
        }

        /**
         * Nothing is removed here, so a page stays in the pager once added.
         */
        @Override
        public void destroyItem(View container, int pos, Object object) {
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public int getCount() {
            // One page per colorNames entry, six in all.
            return colorNames.length;
        }


        @Override
        public float getPageWidth(int position) {
            return 1f;
        }
    }


}
