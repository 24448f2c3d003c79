/*
 * Fires the strobe broadcast on a fixed timer, independent of any audio input. onStartCommand
 * starts a single handler thread on the first call and re-reads the interval and strobe level on
 * every call, and a preference listener keeps both current while running. Each tick sends the
 * strobe intent, guarded by the app permission, when the level is above zero, then posts itself
 * again. onDestroy stops the loop, removes the listener and, once the app has launched more than
 * once, reports the run length in seconds to analytics.
 */
package today.app.musicstrobe;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import today.app.a.amusicstrobe.R;

public class FastStrobeService extends Service {

    private static final String logTag = FastStrobeService.class.getSimpleName() + ": ";

    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean running = false;
    private Handler handler;
    private long startTime;
    private HandlerThread handlerThread;
    private int strobeLevel;
    private long delay;
    private AppSettings settings;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Reposts even when the level is 0, so raising the level later resumes broadcasts without a
     * restart.
     */
    private Runnable strobeTask = new Runnable() {
        public void run() {
            if (strobeLevel > 0) {
                Intent strobe = new Intent(getString(R.string.INTENT_STROBE));
                sendBroadcast(strobe, getString(R.string.PERMISSION_MUSICSTROBE));
            }
            handler.postDelayed(strobeTask, delay);
        }
    };

    public void onDestroy() {
        if (handler != null) {
            // Removing pending callbacks before quitting the thread ends the self-reposting loop.
            handler.removeCallbacksAndMessages(null);
        }
        running = false;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (settings != null) {
            settings.removePreferenceListener(preferenceListener);
            // Duration counts from the latest onStartCommand, since startTime is reset on each
            // start command.
            if (settings.getLaunchCount() > 1L) {
                Analytics.sendEvent(
                        getString(R.string.ga_category_user),
                        getString(R.string.ga_action_strobe_mode),
                        getString(R.string.ga_label_fast_mode),
                        (System.currentTimeMillis() - startTime) / 1000L
                );
                Analytics.sendEvent(
                        getString(R.string.ga_category_user),
                        getString(R.string.ga_action_screen_mode),
                        getString(settings.getScreenModeLabel()),
                        (System.currentTimeMillis() - startTime) / 1000L
                );
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        delay = StrobeHelper.getStrobeInterval();
        settings = AppSettings.getInstance(getApplicationContext());
        strobeLevel = settings.getStrobeLevel();
        // Keeps a repeat start command from launching a second thread and loop.
        if (!running) {
            running = true;
            handlerThread = new HandlerThread("ServiceFastStrobe");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            handler.post(strobeTask);
        }


        // Built on each start command; the field holds the most recent one, which onDestroy
        // unregisters.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key.equals(AppSettings.getStrobeLevelKey())) {
                    strobeLevel = settings.getStrobeLevel();
                    delay = StrobeHelper.getStrobeInterval();
                }
            }
        };
        settings.addPreferenceListener(preferenceListener);
        startTime = System.currentTimeMillis();
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY_COMPATIBILITY;
    }

}
