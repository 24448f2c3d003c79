/*
 * Records mono 16-bit microphone audio at 8000 Hz and turns each read into a loudness level. start
 * builds and starts a recorder, getLevel reads whatever samples are waiting and reports their
 * scaled peak, and stop releases the recorder. All callers share the recorder and its sample
 * buffer through the single instance from getInstance, so a stop from one caller ends the levels
 * for every other caller.
 */
package today.app.musicstrobe;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.crashlytics.android.Crashlytics;

/**
 * Reads the microphone through AudioRecord; one process-wide instance.
 */
public class NoiseMeter {

    private static final String logTag = NoiseMeter.class.getSimpleName() + ": ";
    private static final int SAMPLE_RATE = 8000;
    private static NoiseMeter instance;
    private AudioRecord audioRecord;
    private short[] buffer;

    public static NoiseMeter getInstance() {
        if (instance == null) {
            instance = new NoiseMeter();
        }
        return instance;
    }

    /**
     * Returns false when the microphone can't record, e.g. without the permission or with no
     * usable input.
     */
    public boolean start() {
        // A repeated start replaces the earlier recorder.
        stop();
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // The minimum buffer size is given in bytes; at two bytes per 16-bit sample, halving
            // it gives the number of shorts.
            buffer = new short[bufferSize / 2];
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            return false;
        }
        return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * The peak amplitude of the latest samples divided by 10: 0 to about 3300; 0 while nothing
     * records.
     */
    public int getLevel() {
        AudioRecord record = audioRecord;
        // The field is read only once, so the null test and the read use the same recorder. A
        // negative error code from read leaves the loop empty and the level at 0.
        int read = record == null ? 0 : record.read(buffer, 0, buffer.length);
        int peak = 0;
        for (int i = 0; i < read; i++) {
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        // Full scale is 32768, because Math.abs works on the widened short; dividing by 10 gives
        // 3276.
        return peak / 10;
    }

    public void stop() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

}
