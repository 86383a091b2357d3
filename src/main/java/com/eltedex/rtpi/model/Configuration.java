/*
 * Holds the app's colours and configuration values as a single shared instance backed by a Storage
 * object. store() takes a configuration JSON object, turns its hex colour strings into ARGB ints,
 * writes them and the other values to storage, then calls load(), which reads everything back into
 * fields. Getters return those fields, or build a fresh drawable from them on each call, with
 * sizes read from resources through the storage's context. initialize() must run before
 * getInstance(), or the static URI and key getters, are used, because it sets both the instance
 * and the shared storage.
 */
package com.eltedex.rtpi.model;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.tools.ParserUtil;
import com.eltedex.rtpi.tools.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    private static final String KEY_LIST_SELECTED = "list_selected";
    private static final String KEY_SELECTOR_COLOR = "selector_color";
    private static final String KEY_MAIN_TEXT_COLOR = "main_text_color";
    private static final String KEY_TERTIARY_TEXT_COLOR = "tertiary_text_color";
    private static final String KEY_LEFT_DRAWER_TEXT_COLOR = "left_drawer_text_color";
    private static final String KEY_ACTION_BAR_TEXT_COLOR = "action_bar_left_color";
    private static final String KEY_DIVIDER_COLOR = "divider_color";
    private static final String KEY_SCREEN_BG_COLOR = "screen_bg_color";
    private static final String KEY_ACTION_BAR_BG_COLOR = "action_bar_bg_color";
    private static final String KEY_NAV_BUTTONS_COLOR = "nav_buttons_color";
    private static final String KEY_NAV_BUTTONS_PRESSED_COLOR = "nav_buttons_pressed_color";
    private static final String KEY_LEFT_DRAWER_BG_COLOR = "left_drawer_bg_color";
    private static final String KEY_DEFAULT_STOP_COLOR = "default_stop_color";
    private static final String KEY_SELECTED_STOP_COLOR = "selected_stop_color";
    private static final String KEY_CLUSTER_COLOR = "cluster_color";

    private static final String KEY_DEFAULT_RADIUS = "default_search_radius";
    private static final String KEY_MENU_ORDER = "menu_order";
    private static final String KEY_ROUTE_SELECTION_COUNT = "route_selection_count";

    private static final String KEY_HOME_LATITUDE = "home_latitude";
    private static final String KEY_HOME_LONGITUDE = "home_longitude";
    private static final String KEY_RTPI_NUMBERS_ARE_UNIQUE_TO_STOP = "rtpi_numbers_are_unique_to_stop";

    private static final String KEY_STOP_INFO_TEXT_MESSAGE = "stop_info_text_message";
    private static final String KEY_STOP_INFO_TEXT_NUMBER = "stop_info_text_number";
    private static final String KEY_STOP_INFO_PHONE_MESSAGE = "stop_info_phone_message";
    private static final String KEY_STOP_INFO_PHONE_NUMBER = "stop_info_phone_number";
    private static final String KEY_SETTINGS_MENU = "settings_menu";

    /**
     * Single shared instance, replaced on every initialize() call and null until the first one.
     */
    private static Configuration INSTANCE;
    /**
     * Static so the static getters can reach resources; the constructor sets it, so a later
     * initialize() switches every user of this class to the new storage.
     */
    private static Storage mStorage;

    private int mListSelectedColor;
    private int mNavButtonsColor;
    private int mNavButtonsPressedColor;
    private int mActionBarBgColor;
    private int mDividerColor;
    private int mLeftDrawerBgColor;
    private int mLeftDrawerTextColor;
    private int mActionBarTextColor;
    private int mDefaultStopColor;
    private int mSelectorColor;
    private int mSelectedStopColor;
    private int mClusterColor;


    private int mScreenBackgroundColor;
    private ColorStateList mSelectorStateList;
    private int mMainTextColor;
    private int mTertiaryTextColor;

    public String mTextMessageFormat;
    public String mTextMessageNumber;
    public String mPhoneMessageFormat;
    public String mPhoneMessageNumber;
    public String mSettingsTitle;

    private double mHomeLatitude;
    private double mHomeLongitude;
    private Boolean mRtpiNumbersAreUniqueToStop;

    /**
     * Builds the instance and loads stored values at once, so each constructor default is
     * overwritten by whatever storage returns for its key.
     */
    public static void initialize(Storage storage) {
        INSTANCE = new Configuration(storage);
        INSTANCE.load();
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    /**
     * Sets fallback colours, though initialize() calls load() straight after and load() reassigns
     * every one of them.
     */
    private Configuration(Storage storage) {
        mStorage = storage;

        // set up some defaults:
        mLeftDrawerBgColor = 0xAA000000;
        mNavButtonsColor = 0xFFFF4444;
        mNavButtonsPressedColor = 0xFF661818;
        mActionBarBgColor = 0xFFFFFFFF;
        mScreenBackgroundColor = 0xFFEEEEEE;
        mMainTextColor = 0xFF000000;
        mLeftDrawerTextColor = 0xFFFFFFFF;
        mActionBarTextColor = 0xFF000000;
        mDividerColor = 0xFF888888;
        mListSelectedColor = 0xFF8888FF;
        // Selector text colours are the inverse of the selector background: a selected item,
        // filled with mSelectorColor by getSelectorBg, gets screen-background text, and an
        // unselected one gets selector-coloured text. mSelectorColor has not been loaded at this
        // point, and load() rebuilds this list.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { -android.R.attr.state_selected },
        };
        int[] colors = new int[] {
                mScreenBackgroundColor,
                mSelectorColor,
        };

        mSelectorStateList = new ColorStateList(states, colors);
    }

    public int getActionBarBgColor() {
        return mActionBarBgColor;
    }

    public int getLeftDrawerBgColor() {
        return mLeftDrawerBgColor;
    }

    public int getNavButtonsColor() {
        return mNavButtonsColor;
    }

    public int getNavButtonsPressedColor() {
        return mNavButtonsPressedColor;
    }

    public int getScreenBackgroundColor() {
        return mScreenBackgroundColor;
    }

    public int getMainTextColor() {
        return mMainTextColor;
    }

    public int getTertiaryTextColor() {
        return mTertiaryTextColor;
    }

    public int getLeftDrawerTextColor() {
        return mLeftDrawerTextColor;
    }

    public int getActionBarTextColor() {
        return mActionBarTextColor;
    }

    public int getDividerColor() {
        return mDividerColor;
    }

    /**
     * Grey line inset on the left by list_item_padding pixels, leaving a gap before each divider
     * starts; unlike getDrawerListDivider it ignores the loaded divider colour.
     */
    public Drawable getListDivider() {
        return new InsetDrawable(new ColorDrawable(0xFF888888),
                mStorage.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_padding), 0, 0, 0);
    }

    /**
     * Same inset as getListDivider, but drawn in the loaded divider colour.
     */
    public Drawable getDrawerListDivider() {
        return new InsetDrawable(new ColorDrawable(getDividerColor()),
                mStorage.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_padding), 0, 0, 0);
    }

    public Drawable getLeftSelectorBg() {
        int radius = mStorage.getContext().getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);
        // Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the two left corners are rounded; the left, middle and right variants
        // differ only in which corners they round.
        float[] outerRadii = new float[] {radius, radius, 0, 0, 0, 0, radius, radius};

        return getSelectorBg(outerRadii);
    }

    public Drawable getMiddleSelectorBg() {
        float[] outerRadii = new float[] {0, 0, 0, 0, 0, 0, 0, 0};

        return getSelectorBg(outerRadii);
    }

    public Drawable getRightSelectorBg() {
        int radius = mStorage.getContext().getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);
        // Rounds only the top-right and bottom-right corners.
        float[] outerRadii = new float[] {0, 0, radius, radius, radius, radius, 0, 0};
        return getSelectorBg(outerRadii);
    }

    /**
     * Fully rounded box filled with white at alpha 0xE6 and outlined in the nav buttons colour,
     * with a stroke as thick as bus_info_stroke_width.
     */
    public Drawable getBusInfoBg() {
        final int radius = mStorage.getContext().getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);
        final int strokeWidth = mStorage.getContext().getResources().getDimensionPixelSize(R.dimen.bus_info_stroke_width);
        float[] outerRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadii(outerRadii);
        bg.setColor(0xE6FFFFFF);
        bg.setStroke(strokeWidth, mNavButtonsColor);

        return bg;
    }

    public Drawable getButtonBg() {
        final int radius = mStorage.getContext().getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);
        float[] outerRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};

        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setCornerRadii(outerRadii);
        // Clearing bit 7 of each RGB channel darkens the pressed state and leaves alpha as it is:
        // 0xFF8888FF & 0xFF7F7F7F gives 0xFF08087F.
        pressed.setColor(mSelectorColor & ~0x808080);

        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadii(outerRadii);
        normal.setColor(mSelectorColor);

        StateListDrawable bg = new StateListDrawable();
        // States are matched in the order they are added, so the pressed entry has to come before
        // the empty catch-all.
        bg.addState(new int[] {android.R.attr.state_pressed}, pressed);
        bg.addState(new int[] {}, normal);

        return bg;
    }

    public ColorStateList getSelectorTextColor() {
        return mSelectorStateList;
    }

    /**
     * Selected items are filled with the selector colour and outlined in the background colour;
     * unselected items swap the two and look outlined only. A new drawable is built on each call,
     * so every view gets its own.
     */
    private Drawable getSelectorBg(float[] outerRadii) {

        GradientDrawable selected = new GradientDrawable();
        selected.setShape(GradientDrawable.RECTANGLE);
        selected.setCornerRadii(outerRadii);
        selected.setColor(mSelectorColor);
        selected.setStroke(1, getScreenBackgroundColor());

        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadii(outerRadii);
        normal.setColor(getScreenBackgroundColor());
        normal.setStroke(1, mSelectorColor);

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {android.R.attr.state_selected}, selected);
        bg.addState(new int[] {}, normal);

        return bg;
    }

    public double getHomeLatitude() {
        return mHomeLatitude;
    }

    public double getHomeLongitude() {
        return mHomeLongitude;
    }

    public Boolean getRtpiNumbersAreUniqueToStop() {
        return mRtpiNumbersAreUniqueToStop;
    }

    /**
     * If MODEL already begins with MANUFACTURER it is returned alone; otherwise the two are joined
     * with a space, so the maker is never repeated.
     */
    public static String getDeviceName() {
        String model = Build.MODEL;
        if (model.startsWith(Build.MANUFACTURER)) {
            return model;
        } else {
            return Build.MANUFACTURER + " " + model;
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Copies every stored value into fields; what a missing key yields is decided by Storage. It
     * has to run again after storage changes, which store() does at its end.
     */
    public void load() {
        mLeftDrawerBgColor = mStorage.getInt(KEY_LEFT_DRAWER_BG_COLOR);
        mNavButtonsColor = mStorage.getInt(KEY_NAV_BUTTONS_COLOR);
        mNavButtonsPressedColor = mStorage.getInt(KEY_NAV_BUTTONS_PRESSED_COLOR);
        mActionBarBgColor = mStorage.getInt(KEY_ACTION_BAR_BG_COLOR);
        mScreenBackgroundColor = mStorage.getInt(KEY_SCREEN_BG_COLOR);
        mMainTextColor = mStorage.getInt(KEY_MAIN_TEXT_COLOR);
        mTertiaryTextColor = mStorage.getInt(KEY_TERTIARY_TEXT_COLOR);
        mLeftDrawerTextColor = mStorage.getInt(KEY_LEFT_DRAWER_TEXT_COLOR);
        mActionBarTextColor = mStorage.getInt(KEY_ACTION_BAR_TEXT_COLOR);
        mDividerColor = mStorage.getInt(KEY_DIVIDER_COLOR);
        int listSelectedColor = mStorage.getInt(KEY_LIST_SELECTED);
        // Forces half alpha. & binds tighter than |, so the RGB bits are kept and 0x80 becomes the
        // alpha byte: 0xFF3366CC becomes 0x803366CC.
        mListSelectedColor = listSelectedColor & 0x00FFFFFF | 0x80 << 24;
        mDefaultStopColor = mStorage.getInt(KEY_DEFAULT_STOP_COLOR);
        mSelectorColor = mStorage.getInt(KEY_SELECTOR_COLOR);
        mSelectedStopColor = mStorage.getInt(KEY_SELECTED_STOP_COLOR);
        mClusterColor = mStorage.getInt(KEY_CLUSTER_COLOR);

        // Rebuilt here because the constructor built its copy before any colours were loaded.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{-android.R.attr.state_selected},
        };
        int[] colors = new int[]{
                mScreenBackgroundColor,
                mSelectorColor,
        };

        mSelectorStateList = new ColorStateList(states, colors);

        mTextMessageFormat = mStorage.getString(KEY_STOP_INFO_TEXT_MESSAGE);
        mTextMessageNumber = mStorage.getString(KEY_STOP_INFO_TEXT_NUMBER);
        mPhoneMessageFormat = mStorage.getString(KEY_STOP_INFO_PHONE_MESSAGE);
        mPhoneMessageNumber = mStorage.getString(KEY_STOP_INFO_PHONE_NUMBER);

        mHomeLatitude = mStorage.getDouble(KEY_HOME_LATITUDE);
        mHomeLongitude = mStorage.getDouble(KEY_HOME_LONGITUDE);
        mRtpiNumbersAreUniqueToStop = mStorage.getBoolean(KEY_RTPI_NUMBERS_ARE_UNIQUE_TO_STOP);
    }

    /**
     * Writes a configuration JSON object to storage and then reloads the fields. "menu", and
     * "stopInfo" with its "text" and "phone" objects, must be present: methods are called on them
     * without a null check, so a null result from optJSONArray or optJSONObject throws
     * NullPointerException.
     */
    public void store(final JSONObject jsonObject) {
        // set the title
        final String title = jsonObject.optString("navLogoText");
        // When the key is missing, optString gives the empty string, and that is stored.
        mStorage.putString("navLogoText", title);

        // set theme info
        final JSONObject themeObject = jsonObject.optJSONObject("theme");

        // the theme object may be missing; the other settings are stored regardless

        if (themeObject != null) {
            // A string such as "#1A2B3C" has its '#' replaced by '0' and is parsed as hex, giving
            // 0x1A2B3C, and then an alpha byte is ORed on. A missing key falls back to "#", which
            // parses as 0. Non-hex text, or a value too big for an int, makes parseInt throw
            // NumberFormatException out of store(). The menu background gets alpha 0xCC, so it
            // stays partly transparent.
            int menuBgColor = 0xCC << 24 | Integer.parseInt(
                    themeObject.optString("menuBackgroundColor", "#").replace("#", "0"),
                    16
            );
            int navButtonsColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("secondaryColor", "#").replace("#", "0"),
                    16
            );
            // pressed color is a darkened version of the nav buttons color
            int pressedColor = 0xFF << 24 | 0x0F0F0F & navButtonsColor;
            int actionBarBgColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("primaryColor", "#").replace("#", "0"),
                    16
            );
            // The screen background and the action bar background both come from primaryColor.
            int screenBgColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("primaryColor", "#").replace("#", "0"),
                    16
            );
            int tertiaryTextColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("tertiaryFontColor", "#").replace("#", "0"),
                    16
            );
            int leftDrawerTextColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("menuUnselectedItemFontColor", "#").replace("#", "0"),
                    16
            );
            int dividerColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("menuItemSeparatorColor", "#").replace("#", "0"),
                    16
            );
            int listSelectedColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("tertiaryColor", "#").replace("#", "0"),
                    16
            );
            int stopColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("defaultStopColor", "#").replace("#", "0"),
                    16
            );
            // The selector colour and the list-selected colour are both read from tertiaryColor;
            // load() later halves the alpha of the list-selected one.
            int selectorColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("tertiaryColor", "#").replace("#", "0"),
                    16
            );
            int selectedStopColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("selectedStopColor", "#").replace("#", "0"),
                    16
            );
            int clusterColor = 0xFF << 24 | Integer.parseInt(
                    themeObject.optString("clusterColor", "#").replace("#", "0"),
                    16
            );

            mStorage.putInt(KEY_LEFT_DRAWER_BG_COLOR, menuBgColor);
            mStorage.putInt(KEY_NAV_BUTTONS_COLOR, navButtonsColor);
            mStorage.putInt(KEY_NAV_BUTTONS_PRESSED_COLOR, pressedColor);
            mStorage.putInt(KEY_ACTION_BAR_BG_COLOR, actionBarBgColor);
            mStorage.putInt(KEY_SCREEN_BG_COLOR, screenBgColor);
            // 0xFF << 24 is opaque black; the main and action bar text colours are fixed values
            // and are not read from the theme.
            mStorage.putInt(KEY_MAIN_TEXT_COLOR, 0xFF << 24);
            mStorage.putInt(KEY_TERTIARY_TEXT_COLOR, tertiaryTextColor);
            mStorage.putInt(KEY_LEFT_DRAWER_TEXT_COLOR, leftDrawerTextColor);
            mStorage.putInt(KEY_ACTION_BAR_TEXT_COLOR, 0xFF << 24);
            mStorage.putInt(KEY_DIVIDER_COLOR, dividerColor);
            mStorage.putInt(KEY_LIST_SELECTED, listSelectedColor);
            mStorage.putInt(KEY_DEFAULT_STOP_COLOR, stopColor);
            mStorage.putInt(KEY_SELECTOR_COLOR, selectorColor);
            mStorage.putInt(KEY_SELECTED_STOP_COLOR, selectedStopColor);
            mStorage.putInt(KEY_CLUSTER_COLOR, clusterColor);
        }

        // optInt gives 0 for a missing or non-numeric value.
        mStorage.putInt(KEY_ROUTE_SELECTION_COUNT, jsonObject.optInt("routeSelectionCount"));
        mStorage.putInt(KEY_DEFAULT_RADIUS, jsonObject.optInt("defaultSearchRadiusInMeters"));


        JSONArray menuArray = jsonObject.optJSONArray("menu");
        mStorage.putString(KEY_MENU_ORDER, menuArray.toString());

        // optDouble gives NaN when the key is missing, and that NaN is stored as the home
        // coordinate.
        double homeLatitude = jsonObject.optDouble("homeLatitude");
        double homeLongitude = jsonObject.optDouble("homeLongitude");
        mStorage.putDouble(KEY_HOME_LATITUDE, homeLatitude);
        mStorage.putDouble(KEY_HOME_LONGITUDE, homeLongitude);

        // optBoolean gives false when the key is missing.
        Boolean rtpiNumbersAreUniqueToStop = jsonObject.optBoolean("rtpiNumbersAreUniqueToStop");
        mStorage.putBoolean(KEY_RTPI_NUMBERS_ARE_UNIQUE_TO_STOP, rtpiNumbersAreUniqueToStop);

        final JSONObject stopInfo = jsonObject.optJSONObject("stopInfo");
        final JSONObject text = stopInfo.optJSONObject("text");
        String textFormat = text.optString("message");
        // Every @ becomes d, so a placeholder written as %@ turns into %d.
        textFormat = textFormat.replaceAll("@", "d");
        final String textNumber = text.optString("number");
        final JSONObject phone = stopInfo.optJSONObject("phone");
        String phoneFormat = phone.optString("message");
        phoneFormat = phoneFormat.replaceAll("@", "d");
        final String phoneNumber = phone.optString("number");
        mStorage.putString(KEY_STOP_INFO_TEXT_MESSAGE, textFormat);
        mStorage.putString(KEY_STOP_INFO_TEXT_NUMBER, textNumber);
        mStorage.putString(KEY_STOP_INFO_PHONE_MESSAGE, phoneFormat);
        mStorage.putString(KEY_STOP_INFO_PHONE_NUMBER, phoneNumber);

        // Settings are written only when present, so a settings list stored earlier survives a
        // configuration that has none.
        JSONArray settings = jsonObject.optJSONArray("settings");
        if (settings != null) {
            mStorage.putString(KEY_SETTINGS_MENU, settings.toString());
        }

        // Reloads so the fields and the selector state list match what was just stored.
        load();
    }

    /**
     * Static, yet it still depends on initialize() having set the shared storage.
     */
    public static String getPortalApiBaseUri() {
        return mStorage.getContext().getString(R.string.portal_api_base_uri);
    }

    public static String getApiKey() {
        return mStorage.getContext().getString(R.string.rtpi_api_key);
    }

    public int getListSelectedColor() {
        return mListSelectedColor;
    }

    /**
     * A stored value that fails to parse prints a stack trace and yields an empty array.
     */
    public JSONArray getMenuArray() {
        JSONArray array;
        try {
            array = new JSONArray(mStorage.getString(KEY_MENU_ORDER));
        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    public int getScreenHeight() {
        // Read from storage on every call instead of being cached in a field.
        return mStorage.getInt(Storage.SCREEN_HEIGHT);
    }

    public int getDefaultStopColor() {
        return mDefaultStopColor;
    }

    public List<Integer> getSelectedStopColor() {
        // Wraps the single colour in an immutable one-element list.
        return Collections.singletonList(mSelectedStopColor);
    }

    public int getClusterColor() {
        return mClusterColor;
    }

    /**
     * Returns null, not an empty list, when the stored settings text fails to parse;
     * ParserUtil.parseSettings turns the array into items.
     */
    public ArrayList<SettingsItem> getSettingsItems() {
        ArrayList<SettingsItem> itemsList;

        try {
            JSONArray json = new JSONArray(mStorage.getString(KEY_SETTINGS_MENU));
            itemsList = ParserUtil.parseSettings(json);
        } catch (JSONException e) {
            itemsList = null;
        }

        return itemsList;
    }

    public int getDefaultRadius() {
        return mStorage.getInt(KEY_DEFAULT_RADIUS);
    }
}
