/*
 * Drives the strobe from microphone noise: the shared NoiseMeter is started, and a task on its own
 * handler thread polls its level at the strobe interval, sending the strobe broadcast when the
 * converted level falls below the threshold from settings. A second thread repeats a silence
 * broadcast every ten seconds until the first strobe fires. If the meter fails to start, a
 * mic-exception broadcast is sent and a stop is requested. onDestroy cancels both loops, stops the
 * meter, quits the threads and reports run length to analytics.
 */
package today.app.musicstrobe;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import today.app.a.amusicstrobe.R;

public class NoiseStrobeService extends Service {

    private static final String logTag = NoiseStrobeService.class.getSimpleName() + ": ";

    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean running = false;
    private NoiseMeter noiseMeter;
    private long intervalMs;
    private long startTime;
    private HandlerThread noiseThread;
    private HandlerThread silenceThread;
    private int threshold;
    private Handler silenceHandler;
    private Handler noiseHandler;
    /**
     * Volatile because the noise task clears it and the silence task reads it on another thread.
     */
    private volatile boolean firstStrobePending = true;
    private AppSettings settings;
    private Runnable noiseTask = new Runnable() {
        public void run() {
            // Integer math: level 1650 gives (3300 - 1650) / 33 = 50, which fires when threshold
            // is above 50; level 3300 gives 0, so any threshold above 0 fires.
            if ((3300 - noiseMeter.getLevel()) / 33 < threshold) {
                Intent strobe = new Intent(getString(R.string.INTENT_STROBE));
                sendBroadcast(strobe, getString(R.string.PERMISSION_MUSICSTROBE));
                if (firstStrobePending) {
                    firstStrobePending = false;
                }
            }
            // The interval is read only in onStartCommand; the listener updates only the
            // threshold.
            noiseHandler.postDelayed(noiseTask, intervalMs);
        }
    };
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public void onDestroy() {
        if (noiseHandler != null) {
            noiseHandler.removeCallbacksAndMessages(null);
        }
        if (silenceHandler != null) {
            silenceHandler.removeCallbacksAndMessages(null);
        }
        // The meter is stopped before its polling thread quits, after pending polls are removed.
        if (noiseMeter != null) {
            noiseMeter.stop();
        }
        running = false;
        if (noiseThread != null) {
            noiseThread.quit();
        }
        if (silenceThread != null) {
            silenceThread.quit();
        }
        if (settings != null) {
            settings.removePreferenceListener(preferenceListener);
            if (settings.getLaunchCount() > 1L) {
                Analytics.sendEvent(
                        getString(R.string.ga_category_user),
                        getString(R.string.ga_action_strobe_mode),
                        getString(R.string.ga_label_noise_mode),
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
        intervalMs = StrobeHelper.getStrobeInterval();
        noiseMeter = NoiseMeter.getInstance();
        // stopSelf only requests the stop; execution continues through the rest of this method.
        if (!noiseMeter.start()) {
            sendBroadcast(new Intent(getString(R.string.INTENT_MIC_EXCEPTION)));
            StrobeHelper.logDebug();
            stopSelf();
        }
        settings = AppSettings.getInstance(getApplicationContext());
        threshold = settings.getStrobeLevel();
        if (!running) {
            running = true;
            noiseThread = new HandlerThread("ServiceNoiseMonitor");
            noiseThread.start();
            noiseHandler = new Handler(noiseThread.getLooper());
            noiseHandler.post(noiseTask);
            silenceThread = new HandlerThread("SilenceThread");
            silenceThread.start();
            silenceHandler = new Handler(silenceThread.getLooper());
            // The anonymous task reposts itself through this until the first strobe clears the
            // flag.
            silenceHandler.post(new Runnable() {
                public void run() {
                    if (firstStrobePending) {
                        StrobeHelper.logDebug();
                        Intent silence = new Intent(getString(R.string.INTENT_SILENCE_NOISE));
                        sendBroadcast(silence);
                        silenceHandler.postDelayed(this, 10000L);
                    }
                }
            });
        }
        // Built on each start command; the field holds the most recent one, which onDestroy
        // unregisters.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key.equals(AppSettings.getStrobeLevelKey())) {
                    threshold = settings.getStrobeLevel();
                }
            }
        };
        settings.addPreferenceListener(preferenceListener);
        startTime = System.currentTimeMillis();
        return Service.START_STICKY_COMPATIBILITY;
    }

}
