/*
 * Wraps the app's default SharedPreferences in one shared instance that reads and writes strobe,
 * screen, sound, LED and purchase flags under fixed string keys. Every setter writes through one
 * editor made at construction and commits at once, so listeners registered here hear each change
 * right away. Unlock checks combine a per-product purchase flag, an all-purchased flag and the
 * five-minute recent-unlock window held in memory by Purchases. setScreenMode also rewrites the
 * stored color, so one mode change makes two commits in order.
 */
package today.app.musicstrobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import today.app.a.amusicstrobe.R;

public class AppSettings {

    private static final String logTag = AppSettings.class.getSimpleName() + ": ";
    /**
     * Created by the first getInstance call; later calls return it whatever context they pass.
     */
    private static AppSettings instance;
    public SharedPreferences prefs;
    /**
     * Made once and reused by every setter, each of which commits straight away instead of
     * batching edits.
     */
    public SharedPreferences.Editor editor;

    private AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    /**
     * Relies on StrobeActivity.appContext being set if this call is the one that creates the
     * instance.
     */
    public static AppSettings getInstance() {
        return getInstance(StrobeActivity.appContext);
    }

    /**
     * The context is used only when the instance is first created; the preferences it opens serve
     * all later calls.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Returns the key that getColor and setColor use, so preference listeners can match color
     * changes.
     */
    public static String getColorKey() {
        return "color";
    }

    /**
     * The strobe services compare changed keys against this to pick up a new level, so it must
     * match the key used by getStrobeLevel and setStrobeLevel.
     */
    public static String getStrobeLevelKey() {
        return "standart";
    }

    public final void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Defaults to 1, the same raw value setScreenMode stores for mode 1, not a Color constant.
     */
    public final int getColor() {
        return prefs.getInt("color", 1);
    }

    public final long getLaunchCount() {
        return prefs.getLong("lounch_number", 0L);
    }

    public final int getScreenMode() {
        return prefs.getInt("screen_mode", 1);
    }

    /**
     * Stored modes 1 to 4 map to analytics label resources; 0 or any other stored value falls
     * through to the screen-off label.
     */
    public final int getScreenModeLabel() {
        switch (getScreenMode()) {
            case 4:
                return R.string.ga_label_sports_mode;
            case 3:
                return R.string.ga_label_hearts_mode;
            case 2:
                return R.string.ga_label_stars_mode;
            case 1:
                return R.string.ga_label_fullscreen_mode;
        }
        return R.string.ga_label_screen_off_mode;
    }

    public final int getSoundMode() {
        return prefs.getInt("sound_mode", 0);
    }

    /**
     * Defaults to 88 when nothing is stored; setStrobeLevel keeps stored values within 0 to 100.
     */
    public final int getStrobeLevel() {
        return prefs.getInt("standart", 88);
    }

    /**
     * True if everything was bought or either of two separate ad flags is set.
     */
    public final boolean isAdsFree() {
        return isAllPurchased() || prefs.getBoolean("is_ads_free", false) || prefs.getBoolean("is_ads_removed", false);
    }

    private boolean isAllPurchased() {
        return prefs.getBoolean("is_all_purchased", false);
    }

    /**
     * Unlocked if everything was bought, Purchases saw this key touched in the last five minutes,
     * or the hearts purchase flag is stored.
     */
    public final boolean isHeartsUnlocked() {
        return isAllPurchased() || Purchases.isRecentlyUnlocked("hearts") || prefs.getBoolean("is_hearts_purchased", false);
    }

    public final boolean isHelpShowing() {
        return prefs.getBoolean("is_help_showing", false);
    }

    public final boolean isInternalUnlocked() {
        return isAllPurchased() || Purchases.isRecentlyUnlocked("internal") || prefs.getBoolean("is_internal_purchased", false);
    }

    public final boolean isLedEnabled() {
        return prefs.getBoolean("tb_led", true);
    }

    public final boolean isSportsUnlocked() {
        return isAllPurchased() || Purchases.isRecentlyUnlocked("sports") || prefs.getBoolean("is_sport_purchased", false);
    }

    /**
     * Unlike the other modes, a missing purchase flag falls back to is_stars_free, which itself
     * defaults to true, so stars count as unlocked on a fresh install.
     */
    public final boolean isStarsUnlocked() {
        return isAllPurchased() || Purchases.isRecentlyUnlocked("stars") || prefs.getBoolean("is_stars_purchased", prefs.getBoolean("is_stars_free", true));
    }

    public final boolean isStrobeOn() {
        return prefs.getBoolean("is_strobe_on", false);
    }

    public final void removePreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public final void setAdsRemoved(boolean value) {
        editor.putBoolean("is_ads_removed", value).commit();
    }

    public final void setAllPurchased(boolean value) {
        editor.putBoolean("is_all_purchased", value).commit();
    }

    public final void setColor(int color) {
        editor.putInt("color", color).commit();
    }

    public final void setHasFlash(boolean value) {
        editor.putBoolean("has flash", value).commit();
    }

    public final void setHeartsPurchased(boolean value) {
        editor.putBoolean("is_hearts_purchased", value).commit();
    }

    public final void setHelpShowing(boolean value) {
        editor.putBoolean("is_help_showing", value).commit();
    }

    public final void setInternalPurchased(boolean value) {
        editor.putBoolean("is_internal_purchased", value).commit();
    }

    public final void setLaunchCount(long count) {
        editor.putLong("lounch_number", count).commit();
    }

    public final void setLedEnabled(boolean value) {
        editor.putBoolean("tb_led", value).commit();
    }

    /**
     * Values outside 0 to 4 return without writing anything. After the mode is stored, modes 1 to
     * 4 each overwrite the color: 3 red, 4 white, 1 the raw value 1, 2 yellow; mode 0 leaves the
     * color as it was.
     */
    public final void setScreenMode(int mode) {
        if ((mode < 0) || (mode > 4)) {
            return;
        }
        editor.putInt("screen_mode", mode).commit();
        switch (mode) {
            case 3:
                setColor(Color.RED);
                return;
            case 4:
                setColor(Color.WHITE);
                return;
            case 1:
                setColor(1);
                return;
            case 2:
                setColor(Color.YELLOW);
                return;
        }
    }

    /**
     * Only 0, 1 or 2 are stored; any other value returns without writing.
     */
    public final void setSoundMode(int mode) {
        if ((mode < 0) || (mode > 2)) {
            return;
        }
        editor.putInt("sound_mode", mode).commit();
    }

    public final void setSportsPurchased(boolean value) {
        editor.putBoolean("is_sport_purchased", value).commit();
    }

    public final void setStarsPurchased(boolean value) {
        editor.putBoolean("is_stars_purchased", value).commit();
    }

    /**
     * Clamps into 0 to 100 before storing, so 150 stores 100 and -5 stores 0.
     */
    public final void setStrobeLevel(int level) {
        if (level > 100) {
            level = 100;
        }
        if (level < 0) {
            level = 0;
        }
        editor.putInt("standart", level).commit();
    }

    public final void setStrobeOn(boolean value) {
        editor.putBoolean("is_strobe_on", value).commit();
    }

}
