/*
 * Writes usage events and screen views to the Android log as one line of slash-separated fields
 * each. The resource variant looks its strings up through StrobeActivity.appContext, so it works
 * only after that activity's onCreate has set it.
 */
package today.app.musicstrobe;

import android.os.Build;
import android.util.Log;

/**
 * Usage events and screen views. The analytics service is not rebuilt: events are written to the
 * log under this class's name.
 */
public class Analytics {

    private static final String logTag = Analytics.class.getSimpleName();

    /**
     * Fields are joined as given, so a null label prints as the word null; the share test expects
     * exactly that.
     */
    public static void sendEvent(String category, String action, String label, long value) {
        Log.i(logTag, category + " / " + action + " / " + label + " / " + value);
    }

    public static void sendResourceEvent(int categoryRes, int actionRes, String label) {
        Log.i(logTag, StrobeActivity.appContext.getString(categoryRes) + " / "
                + StrobeActivity.appContext.getString(actionRes) + " / " + label);
    }

    public static String getDeviceLabel() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static void logScreen(String name) {
        Log.i(logTag, "Screen / " + name);
    }

}
