/*
 * Maps a stored background choice to the app's theme resources and applies them to Android views.
 * The choice is an int from the default shared preferences under "KEY_BACKGROUND_INDEX_20".
 * getBackgroundIndex clamps it, and swaps in the dark3 choice when forced dark night mode is on
 * and the device is in night mode. That int then keys the style, status-bar, tint, edit-text and
 * drawer lookups, ending in setStatusBarColor. Array lookups treat a choice as an offset from 14,
 * while branch lookups compare it with R.id.menu_bg_* ids. Many methods wrap their work in a
 * catch-all that reports through Utils.show and returns a default.
 */
package com.zalnotor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.zalnotor.items.Theme;
import com.eltefen.bn.R;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static members; being abstract it cannot be instantiated directly.
 */
public abstract class ThemeUtils {

    /**
     * Background color resources in theme-number order: entry k belongs to theme number k + 14, so
     * the 16 entries cover numbers 14 to 29. BACKGROUND_NAMES and THEME_ORDER use the same
     * indexing.
     */
    public static final int[] BACKGROUND_RESOURCES = {R.color.dp1_bg_color, R.color.lp1_bg_color, R.color.dp2_bg_color, R.color.lp2_bg_color,
            R.color.dark1_bg_color, R.color.light1_bg_color, R.color.dark2_bg_color, R.color.light2_bg_color, R.color.dark3_bg_color, R.color.light3_bg_color, R.color.light4_bg_color,
            R.color.light5_bg_color, R.color.light6_bg_color, R.color.light7_bg_color, R.color.light8_bg_color, R.color.light9_bg_color};

    /**
     * Resolves the effective choice, including the night-mode substitution, and maps it to a
     * background color through the same clamped offset as the int overload.
     */
    public static int getBackgroundRes(Context c, SharedPreferences sharedPreferences) {
        return BACKGROUND_RESOURCES[Math.min(Math.max(0, ThemeUtils.getBackgroundIndex(c, sharedPreferences) - 14), BACKGROUND_RESOURCES.length - 1)];

    }

    /**
     * Subtracts 14 and clamps the index into 0..15, so an out-of-range number never throws.
     * Examples: 14 gives entry 0, 29 gives entry 15, 40 clamps to 15 and 3 clamps to 0.
     */
    public static int getBackgroundRes(int b) {
        return BACKGROUND_RESOURCES[Math.min(Math.max(0, b - 14), BACKGROUND_RESOURCES.length - 1)];
    }

    /**
     * Display names parallel to BACKGROUND_RESOURCES: the name at index k labels theme number k +
     * 14.
     */
    public static final String[] BACKGROUND_NAMES = {
            "Dark",
            "Light",
            "Old Dark2",
            "Old Light2",
            "Blue Charcoal",
            "Clear Day",
            "Cod Gray",
            "Quarter Pearl",
            "Amoled Black",
            "Blue Light",
            "Cascade",
            "Catalina Blue",
            "Allports",
            "White Lilac",
            "Guardsman Red",
            "Jazzberry Jam",
    };

    /**
     * Sort key for each theme index in the picker list. It holds each value 0..15 exactly once, so
     * no two themes tie. Index 13 ("White Lilac", number 27) has key 0 and comes first. Index 8
     * ("Amoled Black", number 22) has key 1 and comes second.
     */
    public static final int[] THEME_ORDER = {
            13,
            7,
            15,
            5,
            4,
            12,
            11,
            10,
            1,
            9,
            8,
            14,
            2,
            0,
            3,
            6,
    };

    /**
     * Builds one Theme per entry of BACKGROUND_NAMES, each carrying its number, background and
     * status-bar resources, sort key, name, a current flag and a classic flag. It returns them
     * sorted by THEME_ORDER. The returned List is raw but always holds Theme objects.
     */
    public static List getThemes(Context c) {
        List<Theme> themes = new ArrayList<>();
        try {
            // Reads the raw preference rather than calling getBackgroundIndex, so night-mode
            // forcing never changes which theme is flagged as current.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
            // Clamps the stored number into 14..29, using 26 when the key is absent. A stored 5 is
            // flagged as 14 and a stored 40 as 29.
            int currentId = Math.max(14, Math.min(sharedPreferences.getInt("KEY_BACKGROUND_INDEX_20", 26), 29));
            // Runs from the last index down to 0. The final order comes only from the sort below,
            // so the loop direction does not matter.
            for (int i = BACKGROUND_NAMES.length - 1; i >= 0; i--) {
                // Theme numbers run from 14 upward, matching the offset used by
                // getBackgroundResID.
                int themeId = i + 14;
                // The same number is passed to getStatusBarColorResID and isClassicTheme, which
                // compare it with R.id.menu_bg_* ids, not offsets.
                themes.add(new Theme(themeId, getBackgroundResID(themeId), getStatusBarColorResID(themeId), THEME_ORDER[i], BACKGROUND_NAMES[i], themeId == currentId, isClassicTheme(themeId)));
            }

            Collections.sort(themes, new Comparator<Theme>() {
                @Override
                public int compare(Theme theme1, Theme theme2) {
                    // Plain subtraction is enough because the keys are small non-negative ints
                    // that cannot overflow.
                    return theme1.getOrder() - theme2.getOrder();
                }
            });
        } catch (Exception e) {
            // On any exception the themes added so far are still returned, possibly unsorted or
            // empty.
            Utils.show(e);
        }
        return themes;
    }

    /**
     * Same clamped offset lookup as getBackgroundRes(int): 14 maps to entry 0, and anything above
     * 29 maps to entry 15.
     */
    public static int getBackgroundResID(int b) {
        return BACKGROUND_RESOURCES[Math.min(Math.max(0, b - 14), BACKGROUND_RESOURCES.length - 1)];
    }


    /**
     * Maps a menu background id to its status-bar color resource. Any id without a case, including
     * the result of a failed clamp, falls through to transparent.
     */
    public static int getStatusBarColorResID(int b) {
        // A switch on R.id values compiles only while those ids are constant expressions.
        switch (b) {
            // Classics
            case R.id.menu_bg_dp1_id:
                return R.color.dp1_statusbar_color;
            case R.id.menu_bg_lp1_id:
                return R.color.lp1_statusbar_color;
            case R.id.menu_bg_dp2_id:
                return R.color.dp2_statusbar_color;
            case R.id.menu_bg_lp2_id:
                return R.color.lp2_statusbar_color;

            case R.id.menu_bg_dark1_id:
                return R.color.dark1_statusbar_color;
            case R.id.menu_bg_light1_id:
                return R.color.light1_statusbar_color;
            case R.id.menu_bg_dark2_id:
                return R.color.dark2_statusbar_color;
            case R.id.menu_bg_light2_id:
                return R.color.light2_statusbar_color;

            case R.id.menu_bg_dark3_id:
                return R.color.dark3_statusbar_color;
            case R.id.menu_bg_light3_id:
                return R.color.light3_statusbar_color;
            case R.id.menu_bg_light4_id:
                return R.color.light4_statusbar_color;
            case R.id.menu_bg_light5_id:
                return R.color.light5_statusbar_color;
            case R.id.menu_bg_light6_id:
                return R.color.light6_statusbar_color;
            case R.id.menu_bg_light7_id:
                return R.color.light7_statusbar_color;
            case R.id.menu_bg_light8_id:
                return R.color.light8_statusbar_color;
            case R.id.menu_bg_light9_id:
                return R.color.light9_statusbar_color;
            default:
                return R.color.transparent;
        }
    }


    /**
     * Maps a menu background id to the activity style to apply. AppLight7Theme serves both for
     * light7 and for any unrecognised id.
     */
    public static int getThemeResource(int b) {
        int theme = R.style.AppLight7Theme;
        try {
            if (b == R.id.menu_bg_dp1_id) {
                theme = R.style.AppDp1Theme;
            } else if (b == R.id.menu_bg_lp1_id) {
                theme = R.style.AppLp1Theme;
            } else if (b == R.id.menu_bg_dp2_id) {
                theme = R.style.AppDp2Theme;
            } else if (b == R.id.menu_bg_lp2_id) {
                theme = R.style.AppLp2Theme;
            } else if (b == R.id.menu_bg_dark1_id) {
                theme = R.style.AppDark1Theme;
            } else if (b == R.id.menu_bg_light1_id) {
                theme = R.style.AppLight1Theme;
            } else if (b == R.id.menu_bg_dark2_id) {
                theme = R.style.AppDark2Theme;
            } else if (b == R.id.menu_bg_light2_id) {
                theme = R.style.AppLight2Theme;
            } else if (b == R.id.menu_bg_dark3_id) {
                theme = R.style.AppDark3Theme;
            } else if (b == R.id.menu_bg_light3_id) {
                theme = R.style.AppLight3Theme;
            } else if (b == R.id.menu_bg_light4_id) {
                theme = R.style.AppLight4Theme;
            } else if (b == R.id.menu_bg_light5_id) {
                theme = R.style.AppLight5Theme;
            } else if (b == R.id.menu_bg_light6_id) {
                theme = R.style.AppLight6Theme;
            } else if (b == R.id.menu_bg_light7_id) {
                // AppLight7Theme is already the default
            } else if (b == R.id.menu_bg_light8_id) {
                theme = R.style.AppLight8Theme;
            } else if (b == R.id.menu_bg_light9_id) {
                theme = R.style.AppLight9Theme;
            }
        } catch (Exception e) {
            // Reports the failure but still returns whatever style was chosen, so callers always
            // get a usable style.
            Utils.show(e);
        }
        return theme;
    }

    /**
     * True only for the four classic ids: dp1, dp2, lp1 and lp2.
     */
    public static boolean isClassicTheme(int b) {
        return b == R.id.menu_bg_dp1_id || b == R.id.menu_bg_dp2_id || b == R.id.menu_bg_lp1_id || b == R.id.menu_bg_lp2_id;
    }

    /**
     * Uses the effective choice, so in forced dark night mode this sees dark3 and answers false.
     */
    public static boolean isClassicTheme(Context c, SharedPreferences sharedPreferences) {
        return isClassicTheme(getBackgroundIndex(c, sharedPreferences));
    }

    /**
     * Convenience overload that resolves the default shared preferences itself.
     */
    public static boolean isLightTheme(Context c) {
        return isLightTheme(c, PreferenceManager.getDefaultSharedPreferences(c));
    }

    /**
     * Resolves the effective choice first, so forced night mode yields dark3, which is never
     * light.
     */
    public static boolean isLightTheme(Context c, SharedPreferences sharedPreferences) {
        return isLightTheme(c, getBackgroundIndex(c, sharedPreferences));
    }

    /**
     * Night mode overrides the stored choice: while isNightMode is true this is false for every
     * id. Otherwise it is true for lp1, lp2 and light1 through light9.
     */
    public static boolean isLightTheme(Context c, int b) {

        return (!isNightMode(c))
                && (b == R.id.menu_bg_lp1_id
                || b == R.id.menu_bg_lp2_id
                || b == R.id.menu_bg_light1_id
                || b == R.id.menu_bg_light2_id
                || b == R.id.menu_bg_light3_id
                || b == R.id.menu_bg_light4_id
                || b == R.id.menu_bg_light5_id
                || b == R.id.menu_bg_light6_id
                || b == R.id.menu_bg_light7_id
                || b == R.id.menu_bg_light8_id
                || b == R.id.menu_bg_light9_id
        );
    }

    /**
     * Returns the background id the UI should use. Forced night mode takes precedence over the
     * stored value. Both the forcing preference and its default of true matter: a user who never
     * set it gets dark3 whenever the device is in night mode.
     */
    public static int getBackgroundIndex(Context c, SharedPreferences sharedPreferences) {
        int res = R.id.menu_bg_light6_id;
        try {
            if (sharedPreferences.getBoolean("KEY_FORCE_DARK_NIGHT_MODE", true) && isNightMode(c)) {
                res = R.id.menu_bg_dark3_id;
            } else {
                // The upper bound of 29 matches the highest theme number produced by getThemes.
                int size = 29;
                // Falls back to the light6 id when the key is absent.
                res = sharedPreferences.getInt("KEY_BACKGROUND_INDEX_20", R.id.menu_bg_light6_id);
                // Clamps between the dp1 id and 29. A stored 40 becomes 29, and a value below the
                // dp1 id becomes that id.
                res = Math.max(R.id.menu_bg_dp1_id, Math.min(res, size));
            }
        } catch (Exception e) {
            // If getInt throws, for example because the key holds a non-int value, res keeps the
            // light6 default set above.
            Utils.show(e);
        }
        return res;
    }

    /**
     * Resolves the tint color for a background id through ColorUtils. It stays Color.WHITE for
     * unknown ids or when resolution throws.
     */
    public static int getTintColor(Context c, int i) {
        int res = Color.WHITE;
        try {
            if (i == R.id.menu_bg_dp1_id) {
                res = ColorUtils.getCColor(c, R.color.dp1_tint_color);
            } else if (i == R.id.menu_bg_lp1_id) {
                res = ColorUtils.getCColor(c, R.color.lp1_tint_color);
            } else if (i == R.id.menu_bg_dp2_id) {
                res = ColorUtils.getCColor(c, R.color.dp2_tint_color);
            } else if (i == R.id.menu_bg_lp2_id) {
                res = ColorUtils.getCColor(c, R.color.lp2_tint_color);
            } else if (i == R.id.menu_bg_dark1_id) {
                res = ColorUtils.getCColor(c, R.color.dark1_tint_color);
            } else if (i == R.id.menu_bg_light1_id) {
                res = ColorUtils.getCColor(c, R.color.light1_tint_color);
            } else if (i == R.id.menu_bg_dark2_id) {
                res = ColorUtils.getCColor(c, R.color.dark2_tint_color);
            } else if (i == R.id.menu_bg_light2_id) {
                res = ColorUtils.getCColor(c, R.color.light2_tint_color);
            } else if (i == R.id.menu_bg_dark3_id) {
                res = ColorUtils.getCColor(c, R.color.dark3_tint_color);
            } else if (i == R.id.menu_bg_light3_id) {
                res = ColorUtils.getCColor(c, R.color.light3_tint_color);
            } else if (i == R.id.menu_bg_light4_id) {
                res = ColorUtils.getCColor(c, R.color.light4_tint_color);
            } else if (i == R.id.menu_bg_light5_id) {
                res = ColorUtils.getCColor(c, R.color.light5_tint_color);
            } else if (i == R.id.menu_bg_light6_id) {
                res = ColorUtils.getCColor(c, R.color.light6_tint_color);
            } else if (i == R.id.menu_bg_light7_id) {
                res = ColorUtils.getCColor(c, R.color.light7_tint_color);
            } else if (i == R.id.menu_bg_light8_id) {
                res = ColorUtils.getCColor(c, R.color.light8_tint_color);
            } else if (i == R.id.menu_bg_light9_id) {
                res = ColorUtils.getCColor(c, R.color.light9_tint_color);
            }
        } catch (Exception e) {
            Utils.show(e);
        }
        return res;
    }

    /**
     * Resolves the effective choice and reaches the four-argument overload through the
     * three-argument one, so the rounded background is always applied.
     */
    public static void setEditTextProperties(Context context, TextView tv, SharedPreferences sharedPreferences) {
        setEditTextProperties(context, tv, ThemeUtils.getBackgroundIndex(context, sharedPreferences));
    }

    /**
     * Styles an edit field for the background id i. The field color comes from
     * ColorUtils.getSearchViewBackgroudColor. When checkOldDrawable is false, only the text and
     * hint colors change and the existing background stays.
     */
    public static void setEditTextProperties(Context context, android.widget.TextView tb, int i, boolean checkOldDrawable) {
        try {
            int reqColor = ColorUtils.getSearchViewBackgroudColor(context, i);
            if (checkOldDrawable) {
                // Tints the shared rounded-corner drawable with the field color and installs it as
                // the view background.
                tb.setBackground(DrawableUtils.getTintDrawableColor(context, R.drawable.edittext_rounded_corners, reqColor));
            }
            // Picks text contrast from the field color using Utils.isLighterThan with a threshold
            // of 80. Lighter fields get black text and mid-grey hints; darker fields get white
            // text and pale grey hints.
            boolean lighter = Utils.isLighterThan(reqColor, 80);
            tb.setTextColor(lighter ? Color.BLACK : Color.WHITE);
            tb.setHintTextColor(lighter ? 0xff808080 : 0xffDDDDDD);
        } catch (Exception e) {
            Utils.show(e);
        }
    }


    /**
     * Default entry that also replaces the background drawable.
     */
    public static void setEditTextProperties(Context context, android.widget.TextView tb, int i) {
        setEditTextProperties(context, tb, i, true);
    }

    /**
     * Styles the toolbar, action bar and navigation drawer for background id i, then sets the
     * status bar color. Each known id picks a toolbar background, a dark or light popup style, a
     * dark or light drawer background, an item highlight color and a text selector. Classic ids
     * use their status-bar color as the toolbar background, while the others use bg_title_*
     * drawables. The highlight is the bg_meaning color for most ids, the status-bar color for lp1
     * and lp2, and the tint color for light7 to light9.
     */
    public static void setNavigationViewTitleAndDrawerTitleColor(Context context, Toolbar toolbar, ActionBar actionBar, NavigationView drawer, Window window, int i, int titleColor) {
        try {
            // Unknown ids keep toolbar_default, which then also becomes the status bar color.
            int ret_res = R.color.toolbar_default;
            if (i == R.id.menu_bg_dp1_id) {
                // The inner overload catches its own failures, so setStatusBarColor below still
                // runs even if styling throws.
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.color.dp1_statusbar_color, R.style.AppDarkThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.dark_drawer_bg, R.color.dp1_bg_meaning_color, R.drawable.navigation_item_text_selector_dark);
                ret_res = R.color.dp1_statusbar_color;
            } else if (i == R.id.menu_bg_lp1_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.color.lp1_statusbar_color, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.lp1_statusbar_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.lp1_statusbar_color;
            } else if (i == R.id.menu_bg_dp2_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.color.dp2_statusbar_color, R.style.AppDarkThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.dark_drawer_bg, R.color.dp2_bg_meaning_color, R.drawable.navigation_item_text_selector_dark);
                ret_res = R.color.dp2_statusbar_color;
            } else if (i == R.id.menu_bg_lp2_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.color.lp2_statusbar_color, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.lp2_statusbar_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.lp2_statusbar_color;
            } else if (i == R.id.menu_bg_dark1_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_dark1, R.style.AppDarkThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.dark_drawer_bg, R.color.dark1_bg_meaning_color, R.drawable.navigation_item_text_selector_dark);
                ret_res = R.color.dark1_statusbar_color;
            } else if (i == R.id.menu_bg_light1_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light1, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light1_bg_meaning_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light1_statusbar_color;
            } else if (i == R.id.menu_bg_dark2_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_dark2, R.style.AppDarkThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.dark_drawer_bg, R.color.dark2_bg_meaning_color, R.drawable.navigation_item_text_selector_dark);
                ret_res = R.color.dark2_statusbar_color;
            } else if (i == R.id.menu_bg_light2_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light2, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light2_bg_meaning_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light2_statusbar_color;
            } else if (i == R.id.menu_bg_dark3_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_dark3, R.style.AppDarkThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.dark_drawer_bg, R.color.dark3_bg_meaning_color, R.drawable.navigation_item_text_selector_dark);
                ret_res = R.color.dark3_statusbar_color;
            } else if (i == R.id.menu_bg_light3_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light3, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light3_bg_meaning_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light3_statusbar_color;
            } else if (i == R.id.menu_bg_light4_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light4, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light4_bg_meaning_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light4_statusbar_color;
            } else if (i == R.id.menu_bg_light5_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light5, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light5_bg_meaning_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light5_statusbar_color;
            } else if (i == R.id.menu_bg_light6_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light6, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light6_bg_meaning_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light6_statusbar_color;
            } else if (i == R.id.menu_bg_light7_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light7, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light7_tint_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light7_statusbar_color;
            } else if (i == R.id.menu_bg_light8_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light8, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light8_tint_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light8_statusbar_color;
            } else if (i == R.id.menu_bg_light9_id) {
                setNavigationViewTitleAndDrawerTitleColor(context, toolbar, R.drawable.bg_title_light9, R.style.AppLightThemePopup, actionBar, R.drawable.menu, titleColor, drawer, R.color.light_drawer_bg, R.color.light9_tint_color, R.drawable.navigation_item_text_selector_light);
                ret_res = R.color.light9_statusbar_color;
            } else {
                // Fallback styling for unknown ids: only the drawer header and the toolbar color
                // are set, and popup, icons and items keep their current values.
                drawer.getHeaderView(0).setBackgroundResource(R.drawable.side_nav_bar);
                toolbar.setBackgroundColor(ColorUtils.getCColor(context, R.color.toolbar_default));
            }
            // Runs for every id, known or unknown, after the toolbar styling above.
            setStatusBarColor(context, window, ret_res);
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Applies one theme's styling in a fixed sequence: toolbar background, popup and title color,
     * overflow icon tint, up-arrow setup, drawer colors, item colors and header. A failure midway
     * leaves the earlier steps applied and skips the rest.
     */
    public static void setNavigationViewTitleAndDrawerTitleColor(Context context, Toolbar toolbar, int toolbarBackgroundRes, int style, ActionBar actionBar, int navigationIconRes, int titleColor, NavigationView drawer, int drawerTitleColor, int itemBackgroundColorRes, int itemTextColorRes) {

        try {
            toolbar.setBackgroundResource(toolbarBackgroundRes);
            toolbar.setPopupTheme(style);
            toolbar.setTitleTextColor(titleColor);
            // Tints the overflow icon to the title color so it matches the title text.
            ImageUtils.setTintColor(toolbar.getOverflowIcon(), titleColor);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true); //show back button
            // Loads the navigation icon and tints it to the title color before installing it as
            // the up indicator.
            Drawable nav = ContextCompat.getDrawable(context, navigationIconRes);
            ImageUtils.setTintColor(nav, titleColor);
            actionBar.setHomeAsUpIndicator(nav);
            drawer.setBackgroundColor(ColorUtils.getCColor(context, drawerTitleColor));

            // One selector drives both item text and icon tint, so their colors change together
            // across states.
            ColorStateList colorStateList = Utils.getColorStateList(context, itemTextColorRes);
            drawer.setItemTextColor(colorStateList);
            drawer.setItemIconTintList(colorStateList);

            int color = ColorUtils.getCColor(context, itemBackgroundColorRes);
            // Builds the item background from navigation_item_bg through DrawableUtils, passing 0
            // and then the highlight color twice.
            Drawable drawable = DrawableUtils.getStateListDrawableCheckedAndPressedColor(context, R.drawable.navigation_item_bg, 0, color, color);
            drawer.setItemBackground(drawable);

            // The header gets the same color as the drawer body. It is skipped when there is no
            // header view at index 0.
            View view = drawer.getHeaderView(0);
            if (view != null) {
                view.setBackgroundColor(ColorUtils.getCColor(context, drawerTitleColor));
            }
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Matches the manufacturer string case-insensitively, so any value containing "realme" in any
     * casing returns true.
     */
    public static boolean isRealMe() {
        return Build.MANUFACTURER.toLowerCase().contains("realme");
    }

    /**
     * Decides night mode for theming. On devices where isRealMe is true this is always false.
     * Otherwise an explicit AppCompat default of YES or NO wins, and any other mode follows the
     * night bits of the context's current configuration. On failure it also returns false.
     */
    public static boolean isNightMode(Context c) {
        try {
            if (!isRealMe()) {
                switch (AppCompatDelegate.getDefaultNightMode()) {
                    case AppCompatDelegate.MODE_NIGHT_YES:
                        return true;
                    case AppCompatDelegate.MODE_NIGHT_NO:
                        return false;
                    default:
                        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                }
            }
        } catch (Exception e) {
            Utils.show(e);
        }
        return false;
    }


    /**
     * Paints the status bar with the color from colorRes and picks dark or light status icons to
     * contrast with it.
     */
    public static void setStatusBarColor(Context c, Window window, int colorRes) {
        try {
            // The weighted brightness test below uses weights 299, 587 and 114 per thousand. White
            // gives 255 and gets dark icons. Pure red gives about 76 and gets light icons. The
            // cut-off is 127.
            int primaryDarkColor = ColorUtils.getCColor(c, colorRes);
            // True if color is light, else false
            boolean textColorDark = (Color.red(primaryDarkColor) * 299 + Color.green(primaryDarkColor) * 587 + Color.blue(primaryDarkColor) * 114) / 1000.0F > 127.0F;
            // These flags make the window draw its own system bar backgrounds, which is needed
            // before a status bar color set on this window shows.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // On this branch the window lays out edge to edge and the status bar is painted by a
            // plain View, not by a window color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {

                // Lets content extend under the system bars, so the added view covers the status
                // bar area.
                window.setDecorFitsSystemWindows(false);

                View decorView = window.getDecorView();
                View spacingView = new View(c);
                // A separate view carries the color. Each call on this branch adds one more such
                // view to the decor view and removes none.
                spacingView.setBackgroundColor(primaryDarkColor);

                // Add spacing view after decor view's first layout pass
                decorView.post(() -> {
                    // Runs after the decor view is attached, since root insets are only available
                    // then. The top status-bar inset gives the height of the colored view.
                    WindowInsets insets = decorView.getRootWindowInsets();
                    int statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top;

                    // Set height to status bar height
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                    // Full width and exactly the status bar height, so the color covers only the
                    // status bar region.
                    spacingView.setLayoutParams(params);

                    ((ViewGroup) decorView).addView(spacingView);
                });

                // Null when the decor view has no insets controller. In that case the icon
                // appearance is left unchanged.
                WindowInsetsController insetsController = decorView.getWindowInsetsController();
                if (insetsController != null) {
                    // The mask limits the change to the light-status-bar bit, so other appearance
                    // flags keep their values.
                    insetsController.setSystemBarsAppearance(
                            textColorDark ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }
            } else {
                // Below that version the window color is set directly, and icon contrast is
                // toggled through system UI visibility flags.
                window.setStatusBarColor(primaryDarkColor);
                // Reads the current flags so that only the light-status-bar bit is added or
                // cleared below and all other flags are kept.
                int flags = window.getDecorView().getSystemUiVisibility();
                if (textColorDark) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.getDecorView().setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            Utils.show(e);
        }
    }
}
