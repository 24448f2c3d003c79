/*
 * Static helpers shared by the screens: a debug log line naming its caller, a strobe interval
 * derived from the stored level, and one kept menu item whose action display follows the help
 * setting.
 */
package today.app.musicstrobe;

import android.util.Log;
import android.view.MenuItem;

/**
 * Small shared helpers: debug logging, the strobe interval and the help state of action items.
 */
public class StrobeHelper {

    private static final String logTag = StrobeHelper.class.getSimpleName() + ": ";
    /**
     * Only the most recently attached item is kept; attaching another replaces it.
     */
    private static MenuItem helpItem;

    /**
     * Logs the method that called it.
     */
    public static void logDebug() {
        // Index 0 of the stack trace is getStackTrace and index 1 is logDebug itself, so index 2
        // is the caller.
        Log.d(logTag, Thread.currentThread().getStackTrace()[2].toString());
    }

    /**
     * From 1050 ms at strobe level 0 down to 50 ms at level 100.
     */
    public static long getStrobeInterval() {
        // For example, level 42 gives 50 + 58 × 10 = 630 ms. AppSettings keeps the level within 0
        // to 100, so the interval stays between 50 and 1050 ms.
        return 50L + (100 - AppSettings.getInstance().getStrobeLevel()) * 10L;
    }

    /**
     * Applies the current help state to the item and keeps it for resetHelp.
     */
    public static void attachTo(MenuItem item) {
        helpItem = item;
        resetHelp();
    }

    /**
     * While help shows, the kept item shows its title beside its icon.
     */
    public static void resetHelp() {
        if (helpItem != null) {
            helpItem.setShowAsAction(AppSettings.getInstance().isHelpShowing()
                    ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                    : MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

}
