/*
 * Robolectric tests that turn strobing on from the menu, check which strobe service the activity
 * started, and then run that service with fake audio from shadowed AudioRecord and Visualizer
 * classes. Each test calls start() first, then strobeOn(), which builds the started service with
 * the activity's own intent and runs its create and start steps. Services work on their own
 * threads, so tests pair short real sleeps with clock advances (nextTick) and poll with waitFor.
 * Most tests destroy the service at the end.
 */
package today.app.musicstrobe;

import android.app.Service;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.audiofx.Visualizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import today.app.a.amusicstrobe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StrobeServicesTest extends AppTest {

    /**
     * A device whose microphone gives no recorder.
     */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
    }

    /**
     * The capture sizes a device's Visualizer offers.
     */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Robolectric calls this in place of Visualizer.getCaptureSizeRange, so the service sees
         * capture sizes from 128 to 1024, while other Visualizer calls keep ShadowVisualizer's
         * behaviour.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }

    /**
     * Level that the fake microphone source writes into every read buffer. It is volatile because
     * the service reads it on its own thread while the test changes it, and it starts at 0, which
     * is silence.
     */
    private volatile short sample;

    /**
     * Turns strobing on from the menu and runs the service the activity started.
     */
    private <T extends Service> ServiceController<T> strobeOn(Class<T> service) {
        menu(R.id.strobe);
        Intent started = nextStartedService();
        // Fails the test if the activity started a different service than the one requested.
        assertEquals(service.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, so onStartCommand receives exactly the
        // intent the activity sent.
        return Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /**
     * Lets the service's thread schedule its next tick, then moves the clock on to it.
     */
    private static void nextTick() throws InterruptedException {
        // The sleep gives the service's background thread real time to post its next delayed task;
        // advancing the clock before that post would skip the tick.
        Thread.sleep(50);
        idleFor(StrobeHelper.getStrobeInterval());
    }

    @Test
    public void microphoneStrobesOnLoudSoundOnly() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fills the whole requested range with sample and reports size samples
                // read, so the service hears a constant level that the test can raise later.
                Arrays.fill(data, offset, offset + size, sample);
                return size;
            }
        });
        start();
        AtomicInteger strobes = countStrobes();
        ServiceController<NoiseStrobeService> service = strobeOn(NoiseStrobeService.class);
        // While sample is still 0 the service must report silence and not strobe at all.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.toast_silence_noise)));
        assertEquals(0, strobes.get());

        // Raising every sample to 20000 and letting one tick pass must turn the torch on.
        sample = 20000;
        nextTick();
        waitFor(this::torchOn);
        service.destroy();
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void microphoneThatCannotRecordTellsTheUser() throws Exception {
        start();
        strobeOn(NoiseStrobeService.class).destroy();
        // The toast is checked only after idle(), so work posted to the main looper by the failing
        // service has run.
        idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_mic_exception)));
    }

    @Test
    @Config(shadows = DeviceVisualizer.class)
    public void musicOnThePhoneStrobes() throws Exception {
        settings().setInternalPurchased(true);
        start();
        menu(R.id.sound_internal);
        ServiceController<InternalMonitorService> service = strobeOn(InternalMonitorService.class);
        // visualizer is a private field read by reflection; the test polls until the service has
        // created and enabled it, because there is no shadow to feed data to before then.
        Field field = InternalMonitorService.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        waitFor(() -> {
            try {
                Visualizer visualizer = (Visualizer) field.get(service.get());
                return (visualizer != null) && (visualizer.getEnabled());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        ShadowVisualizer visualizer = shadowOf((Visualizer) field.get(service.get()));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            public int getWaveForm(byte[] waveform) {
                // Every byte is set to -64, and triggerDataCapture hands this waveform to the
                // service's capture listener.
                Arrays.fill(waveform, (byte) -64);
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        idle();
        assertTrue(torchOn());
        service.destroy();
    }

    @Test
    public void fastStrobeBroadcastsAtTheInterval() throws Exception {
        start();
        settings().setStrobeLevel(100);
        menu(R.id.sound_fast);
        AtomicInteger strobes = countStrobes();
        ServiceController<FastStrobeService> service = strobeOn(FastStrobeService.class);
        waitFor(() -> strobes.get() == 1);
        nextTick();
        waitFor(() -> strobes.get() == 2);

        // With level 0, no further broadcasts may arrive: two more intervals, a sleep and idle()
        // give any pending tick the chance to fire, yet the count must stay at 2.
        settings().setStrobeLevel(0);
        idleFor(StrobeHelper.getStrobeInterval() * 2);
        Thread.sleep(50);
        idle();
        assertEquals(2, strobes.get());
        service.destroy();
    }

    @Test
    public void soundModeSwitchesServiceAndStrobingSurvivesRestart() {
        start();
        menu(R.id.strobe);
        assertEquals(NoiseStrobeService.class.getName(), nextStartedService().getComponent().getClassName());
        menu(R.id.sound_fast);
        assertEquals(NoiseStrobeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(FastStrobeService.class.getName(), nextStartedService().getComponent().getClassName());
        // Destroying the activity stops the fast service, and a new start() starts it again, so
        // both the strobe state and the sound mode outlive the activity.
        controller.destroy();
        assertEquals(FastStrobeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        start();
        assertEquals(FastStrobeService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void stoppedServiceReportsDurationsOnlyAfterFirstLaunch() {
        start();
        menu(R.id.sound_fast);
        strobeOn(FastStrobeService.class).destroy();
        // On the first launch, stopping the service logs no Strobe mode analytics event.
        assertFalse(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("User / Strobe mode")));

        start();
        // Toggling strobe off and on, then stopping, must log the Fast strobe and Fullscreen
        // screen events, each ending in 0.
        menu(R.id.strobe);
        menu(R.id.strobe);
        strobeOn(FastStrobeService.class).destroy();
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("User / Strobe mode / Fast / 0")));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("User / Screen mode / Fullscreen / 0")));
    }
}
