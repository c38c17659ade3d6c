/*
 * Gives the widgets fixed names for the styleable arrays of the generated R class, one constant
 * per declare-styleable. Each constant is bound once, when the class initialises, to the same
 * array object that R holds, so indexes taken from R.styleable still match it.
 */
package com.lormenix.anydana;

import com.lormenix.anydana.chain.R;

/**
 * The attribute arrays that the widgets pass to obtainStyledAttributes (res/values/attrs.xml).
 * The widgets read them by index, in the order of each declare-styleable.
 */
public class ResourceIds {
    /**
     * Assigning an array to a field copies only the reference, so an element changed through any
     * of these constants also changes in R.
     */
    public static final int[] SETTING_SECTION_ATTRS = R.styleable.SettingSection;
    public static final int[] SETTING_MENU_ATTRS = R.styleable.SettingMenu;
    public static final int[] settingItemTitleArwAttrs = R.styleable.SettingItemTitleArw;
    public static final int[] SETTING_ITEM_TITLE_SWITCH_ATTRS = R.styleable.SettingItemTitleSwitch;
    public static final int[] easyOptionItemTitleSwitchAttrs = R.styleable.EasyOptionItemTitleSwitch;
    public static final int[] settingItemTitleSubtitleArwAttrs = R.styleable.SettingItemTitleSubtitleArw;
    /**
     * Each constant names its R.styleable entry exactly as spelled on the right, so renaming that
     * entry in attrs.xml stops this class from compiling.
     */
    public static final int[] easyOptionItemTitleSubtitleArwAttrs = R.styleable.EasyOptionItemTitileSubtitleArw;
    public static final int[] SETTING_ITEM_TITLE_SUBTITLE_RADIO_ARW_ATTRS = R.styleable.SettingItemTitleSubtitleRadioArw;
    public static final int[] SETTING_ITEM_TITLE_TWO_RADIO_ATTRS = R.styleable.SettingItemTitleTwoRadio;
    public static final int[] settingItemTimeStartEndAttrs = R.styleable.SettingItemTimeStartEnd;
    public static final int[] settingItemSliderAttrs = R.styleable.SettingItemSlider;
    public static final int[] popupUpDownControllerAttrs = R.styleable.PopupUpDownController;
    public static final int[] progressbarRenewalAttrs = R.styleable.w_Progressbar_renewal;
    public static final int[] easyMenuItemRectangleAttrs = R.styleable.EasyMenuItemRectangle;
    public static final int[] popupButtonControllerAttrs = R.styleable.PopupButtonController;
}
