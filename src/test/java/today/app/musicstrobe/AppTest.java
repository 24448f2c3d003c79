/*
 * Base for the Robolectric tests. Before each test it clears the static singletons, the Purchases
 * list and the Billing paid flag, then adds camera 0 with a flash unit and its torch off. Tests
 * call start to create StrobeActivity through resume and let its main-looper work finish. They
 * then drive it with menu, strobe counting and waitFor, the last of which waits on the services'
 * own threads.
 */
package today.app.musicstrobe;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import billing.Billing;
import today.app.a.amusicstrobe.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do, on a device with a torch, after resetting what outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected CameraManager cameraManager;
    protected ActivityController<StrobeActivity> controller;
    protected StrobeActivity activity;

    @Before
    public void resetAndAddTorch() throws Exception {
        // AppSettings and TorchController each keep a static instance field that would otherwise
        // carry one test's state into the next. Clearing it makes getInstance build a new one.
        for (Class<?> owner : new Class<?>[]{AppSettings.class, TorchController.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Purchases.clearEntries();
        Billing.setPaid(false);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
        // Every test starts with the torch off, so torchOn reports only what the app did.
        cameraManager.setTorchMode("0", false);
    }

    protected AppSettings settings() {
        return AppSettings.getInstance(app);
    }

    protected void start() {
        // setup runs the activity through create, start, resume and visible in turn.
        controller = Robolectric.buildActivity(StrobeActivity.class).setup();
        activity = controller.get();
        idle();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static void idle() {
        // Runs every task already posted to the main looper without moving the clock. idleFor
        // moves the clock, so delayed posts such as the pulse end fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected boolean torchOn() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    protected Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Counts the strobe broadcasts as a receiver of the app gets them.
     */
    protected AtomicInteger countStrobes() {
        AtomicInteger strobes = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                strobes.incrementAndGet();
            }
        }, new IntentFilter(app.getString(R.string.INTENT_STROBE)), app.getString(R.string.PERMISSION_MUSICSTROBE), null);
        return strobes;
    }

    /**
     * The services work on their own threads: waits up to two seconds for what they deliver.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 passes of 5 ms make up the two seconds. Idling on each pass delivers whatever the
        // threads posted to the main looper.
        for (int i = 0; (i < 400) && (!condition.getAsBoolean()); i++) {
            Thread.sleep(5);
            idle();
        }
        // The condition is checked once more, so one that never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
