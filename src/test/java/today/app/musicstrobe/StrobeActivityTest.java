/*
 * Drives StrobeActivity through its menu, touches and broadcasts, then checks the results in the
 * settings, views, torch, toasts and Purchases list. Every test starts from the state AppTest
 * resets: stars is free, hearts and internal are locked, and the torch is off. strobe sends a real
 * strobe broadcast, and idleFor moves the clock past the 40 ms pulse or the one-second overlay
 * hide.
 */
package today.app.musicstrobe;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import billing.Billing;
import today.app.a.amusicstrobe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StrobeActivityTest extends AppTest {

    private View overlay() {
        return activity.findViewById(R.id.layout_sensitivity_numbers);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seek_bar_sensitivity);
    }

    private String shownLevel() {
        return ((TextView) activity.findViewById(R.id.tv_sensitivity_numbers)).getText().toString();
    }

    private void strobe() {
        app.sendBroadcast(new Intent(app.getString(R.string.INTENT_STROBE)), app.getString(R.string.PERMISSION_MUSICSTROBE));
        idle();
    }

    private View flash() {
        return activity.findViewById(R.id.flash_view);
    }

    private String shopSku() {
        return activity.getSupportFragmentManager().findFragmentByTag("shop").getArguments().getString("Shop_item_sku");
    }

    @Test
    public void startShowsStoredLevelAndCountsLaunches() {
        settings().setStrobeLevel(42);
        start();
        assertEquals(42, seekBar().getProgress());
        assertEquals("42", shownLevel());
        assertEquals(1, settings().getLaunchCount());
        // A second fresh activity has no saved state, so the launch count rises again.
        Robolectric.buildActivity(StrobeActivity.class).setup();
        assertEquals(2, settings().getLaunchCount());
    }

    @Test
    public void swipeStepsSensitivityAndOverlayHidesASecondLater() throws Exception {
        start();
        View screen = activity.findViewById(R.id.sensitivity_layout);
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Each step is let through before the next move, as a finger moves slower than a task runs.
        int[] moves = {112, 124, 135};
        for (int i = 0; i < moves.length; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, moves[i], 100, 0));
            // Each move of about 12 pixels to the right is expected to raise the level by one, to
            // 89, 90 and then 91.
            int level = 89 + i;
            waitFor(() -> settings().getStrobeLevel() == level);
        }
        assertEquals("91", shownLevel());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // The overlay hides one second after the last step.
        idleFor(1000);
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void swipeStepsFromEachTouchAsItCame() {
        start();
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are queued instead of run, so both touches are dispatched before any of
        // their work starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        View screen = activity.findViewById(R.id.sensitivity_layout);
        // The framework hands the next touch in the same event object once onTouch returns.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0);
        screen.dispatchTouchEvent(touch);
        touch.setAction(MotionEvent.ACTION_MOVE);
        touch.setLocation(50, 70);
        screen.dispatchTouchEvent(touch);
        // The queued work runs only now, after the shared event object has been changed to the
        // move. The expected single step to 89 depends on each task using the touch as it was when
        // dispatched.
        tasks.forEach(Runnable::run);
        idle();
        assertEquals(89, settings().getStrobeLevel());
    }

    @Test
    public void seekBarStoresSensitivity() {
        start();
        seekBar().setProgress(30);
        // setProgress from code does not count as user input, so the listener is called directly
        // with fromUser true.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30, true);
        assertEquals(30, settings().getStrobeLevel());
        assertEquals("30", shownLevel());
    }

    @Test
    public void helpKeepsOverlayAndHidesSeekBarUntilSwitchedOff() {
        start();
        menu(R.id.help);
        assertTrue(settings().isHelpShowing());
        // With help on, the overlay stays visible and the seek bar hides. Switching help off
        // brings the bar back and lets the overlay hide after the usual second.
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(View.INVISIBLE, seekBar().getVisibility());
        menu(R.id.help);
        assertEquals(View.VISIBLE, seekBar().getVisibility());
        idleFor(1000);
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void strobePulsesTorchAndFlashesScreenInModeColour() {
        start();
        // Stars is free by default, so the mode changes and no shop opens.
        menu(R.id.screen_stars);
        assertEquals(2, settings().getScreenMode());
        strobe();
        assertTrue(torchOn());
        assertEquals(View.VISIBLE, flash().getVisibility());
        // This is the same value RulesTest expects as the colour of screen mode 2.
        assertEquals(0xFFFFFF00, ((ColorDrawable) flash().getBackground()).getColor());
        // 100 ms is longer than the 40 ms pulse, so pulseEnd has run.
        idleFor(100);
        assertFalse(torchOn());
        assertEquals(View.INVISIBLE, flash().getVisibility());
    }

    @Test
    public void flashModeControllerPulsesOnTheOpenCamera() {
        // The test sets TorchController's static camera and parameters before calling turnOn, then
        // reads the flash mode back from that camera.
        TorchController.camera = Camera.open();
        TorchController.parameters = TorchController.camera.getParameters();
        new FlashModeTorchController().turnOn();
        assertEquals("off", TorchController.camera.getParameters().getFlashMode());
    }

    @Test
    public void ledOffAndScreenOffLeaveTorchAndScreenDark() {
        start();
        strobe();
        // Ends the first pulse, so the later checks see only the second strobe.
        idleFor(100);
        menu(R.id.led);
        menu(R.id.screen_off);
        assertFalse(settings().isLedEnabled());
        strobe();
        assertFalse(torchOn());
        assertEquals(View.INVISIBLE, flash().getVisibility());
    }

    @Test
    public void lockedModesOpenShopWithTheirProduct() {
        start();
        menu(R.id.screen_hearts);
        // Hearts is locked, so the screen mode stays at 1 and the shop opens with hearts selected.
        assertEquals(1, settings().getScreenMode());
        assertEquals("hearts", shopSku());
        // Closes the shop so the next menu choice opens a new one.
        activity.getSupportFragmentManager().popBackStackImmediate();
        menu(R.id.sound_internal);
        assertEquals(0, settings().getSoundMode());
        assertEquals("internal", shopSku());
    }

    @Test
    public void shopBuysOnlyWhenPaid() {
        start();
        menu(R.id.shop);
        idleFor(100);
        RecyclerView list = activity.findViewById(R.id.fragment_shop_item_list);
        // Six products, minus stars because it is owned, minus buy-all because stars is owned,
        // leave four rows with hearts first.
        assertEquals(4, list.getAdapter().getItemCount());
        View hearts = list.getChildAt(0);
        assertEquals("Hearts", ((TextView) hearts.findViewById(R.id.item_name)).getText().toString());

        hearts.findViewById(R.id.item_price).performClick();
        idleFor(100);
        // AppTest leaves Billing unpaid, so the purchase fails with a toast and hearts stays
        // locked.
        assertEquals(app.getString(R.string.toast_not_purchased), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().isHeartsUnlocked());

        Billing.setPaid(true);
        hearts.findViewById(R.id.item_price).performClick();
        idleFor(100);
        assertTrue(settings().isHeartsUnlocked());
        // A paid purchase unlocks hearts, pops the shop and rebuilds the list without it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("shop"));
        assertNull(Purchases.getEntryTitle("hearts"));
    }

    @Test
    public void shareSendsChooserWithStoreLink() {
        start();
        menu(R.id.share);
        Fragment share = activity.getSupportFragmentManager().findFragmentByTag("share");
        assertTrue(share.isResumed());
        // The share button is clicked through its id as a menu item of the activity.
        menu(R.id.bShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=today.app.a.amusicstrobe&referrer=share",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Analytics logs under its simple class name as the tag, and the label of the share event
        // is null here.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("User / Share sent / null")));
    }
}
