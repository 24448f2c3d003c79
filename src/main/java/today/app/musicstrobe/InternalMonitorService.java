/*
 * Drives the strobe from audio playing on the device: a Visualizer on the global output mix
 * (session 0) captures waveform data, and each capture whose averaged amplitude passes the level
 * test sends the strobe broadcast. A second handler thread repeats a silence broadcast every ten
 * seconds until the first capture with sound clears awaitingFirstCapture. onStartCommand starts
 * both threads once; onDestroy cancels both loops, releases the Visualizer, quits the threads and
 * reports run length to analytics.
 */
package today.app.musicstrobe;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import today.app.a.amusicstrobe.R;

public class InternalMonitorService extends Service {

    private static final String logTag = InternalMonitorService.class.getSimpleName() + ": ";

    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean running = false;
    private int strobeLevel;
    private Handler handler;
    private long startTime;
    private Handler silenceHandler;
    /**
     * Volatile because the capture callback clears it and the silence task reads it on another
     * thread; once false the silence loop stops.
     */
    private volatile boolean awaitingFirstCapture = true;
    private HandlerThread monitorThread;
    private HandlerThread silenceThread;
    private AppSettings settings;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private Visualizer visualizer;

    private Runnable monitorTask = new Runnable() {
        public void run() {
            // Drops any earlier Visualizer so only one is attached at a time.
            releaseVisualizer();
            visualizer = new Visualizer(0);
            // Capture size can only be changed while the Visualizer is disabled; the smallest
            // supported size is chosen.
            visualizer.setEnabled(false);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                public void onFftDataCapture(Visualizer source, byte[] fft, int samplingRate) {
                }

                // Reads every 32nd byte and skips the two extreme byte values; for a 128-byte
                // capture j runs 0 to 3, reading indices 0, 32, 64 and 96. If every sampled byte
                // is extreme, count is 0 and average is NaN, which fails both comparisons below,
                // so nothing is sent.
                public void onWaveFormDataCapture(Visualizer source, byte[] waveform, int samplingRate) {
                    // average every 32nd sample, skipping clipped values
                    double sum = 0.0D;
                    int count = 0;
                    for (int j = 0; j < waveform.length / 32; j++) {
                        if ((waveform[j * 32] != Byte.MIN_VALUE) && (waveform[j * 32] != Byte.MAX_VALUE)) {
                            sum += waveform[j * 32];
                            count++;
                        }
                    }
                    double average = sum / count;
                    // Any average above -128 counts as sound and clears the flag, ending the
                    // silence broadcasts.
                    if (awaitingFirstCapture && (average > Byte.MIN_VALUE)) {
                        awaitingFirstCapture = false;
                    }
                    // Example: average -32 gives scaled 3200, and 3200 / 128 = 25, so a strobe
                    // level above 25 sends the strobe for this capture.
                    double scaled = Math.abs(average) * 100.0D;
                    if (scaled / 128.0D < strobeLevel) {
                        Intent strobe = new Intent(getString(R.string.INTENT_STROBE));
                        sendBroadcast(strobe, getString(R.string.PERMISSION_MUSICSTROBE));
                    }
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        }
    };
    private Runnable silenceTask = new Runnable() {
        public void run() {
            // Once the flag is false the task returns without reposting, so the loop ends.
            if (awaitingFirstCapture) {
                StrobeHelper.logDebug();
                Intent silence = new Intent(getString(R.string.INTENT_SILENCE_MUSIC));
                // Sent with no permission, unlike the strobe broadcast.
                sendBroadcast(silence);
                silenceHandler.postDelayed(silenceTask, 10000L);
            }
        }
    };

    private void releaseVisualizer() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    public void onDestroy() {
        // Pending tasks are removed first so the silence loop cannot repost during teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (silenceHandler != null) {
            silenceHandler.removeCallbacksAndMessages(null);
        }
        releaseVisualizer();
        running = false;
        if (monitorThread != null) {
            monitorThread.quit();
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
                        getString(R.string.ga_label_internal_mode),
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

    /**
     * Re-reads the strobe level on every start command, even when the threads are already running.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        settings = AppSettings.getInstance(getApplicationContext());
        strobeLevel = settings.getStrobeLevel();
        if (!running) {
            running = true;
            monitorThread = new HandlerThread("ServiceInternalMonitor");
            monitorThread.start();
            handler = new Handler(monitorThread.getLooper());
            handler.post(monitorTask);
            silenceThread = new HandlerThread("SilenceThread");
            silenceThread.start();
            silenceHandler = new Handler(silenceThread.getLooper());
            silenceHandler.post(silenceTask);
        }
        // Updates only the level; the capture rate and size stay as set when the Visualizer was
        // made.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key.equals(AppSettings.getStrobeLevelKey())) {
                    strobeLevel = settings.getStrobeLevel();
                }
            }
        };
        settings.addPreferenceListener(preferenceListener);
        startTime = System.currentTimeMillis();
        return Service.START_STICKY_COMPATIBILITY;
    }

}
