/*
 * Runs the strobe screen. onCreate loads the shared AppSettings, counts fresh launches, builds the
 * product list and starts the service for the stored sound mode; menu choices then change those
 * settings and restart that service. Each strobe broadcast lights the torch and the coloured flash
 * view, and the main-thread handler schedules pulseEnd to darken both. Locked modes and the shop
 * item open ShopFragment. A paid Billing purchase records the unlock, closes the shop and rebuilds
 * the Purchases list.
 */
package today.app.musicstrobe;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import billing.Billing;
import today.app.a.amusicstrobe.R;
import view.SensitivityFragment;
import view.ShareFragment;
import view.ShopFragment;

/**
 * The launcher activity: shows the strobe screen, runs the strobe service of the sound mode,
 * pulses the torch and flashes the screen on each strobe broadcast, and hosts the shop and share
 * screens.
 */
public class StrobeActivity extends FragmentActivity implements ShopFragment.OnShopInteractionListener {

    private static final String logTag = StrobeActivity.class.getSimpleName() + ": ";
    /**
     * How long one strobe keeps the torch and the screen flash on.
     */
    private static final long PULSE_MS = 40L;
    /**
     * Index i is sound mode i (noise 0, internal 1, fast 2). These are the numbers switchSoundMode
     * receives, and soundModeItems follows the same order.
     */
    private static final Class<?>[] soundModeServices = {NoiseStrobeService.class, InternalMonitorService.class, FastStrobeService.class};
    private static final int[] soundModeItems = {R.id.sound_noise, R.id.sound_internal, R.id.sound_fast};
    /**
     * Index i is screen mode i, with 0 meaning off; onPrepareOptionsMenu checks the item at the
     * stored mode.
     */
    private static final int[] screenModeItems = {R.id.screen_off, R.id.screen_fullscreen, R.id.screen_stars, R.id.screen_hearts, R.id.screen_sports};
    /**
     * Must stay in step with productIcons, the three shop string arrays and the unlocked array in
     * fillPurchases; purchase switches on these same keys.
     */
    private static final String[] productKeys = {"buy_all", "stars", "hearts", "sports", "internal", "ads_free"};
    private static final int[] productIcons = {R.drawable.icon_buy_all, R.drawable.icon_stars, R.drawable.icon_hearts,
            R.drawable.icon_sports, R.drawable.icon_internal, R.drawable.icon_ads_free};

    /**
     * Set in onCreate. Analytics looks its resource strings up through it, so it is null until the
     * first activity is created.
     */
    public static Context appContext;
    public OnHelpChangeListener onHelpChangeListener;
    private AppSettings settings;
    private TorchController torch;
    private View flashView;
    /**
     * Created with the activity on the main thread, so pulse ends run on the same thread as the
     * view changes.
     */
    private final Handler handler = new Handler();

    /**
     * Ends one pulse. onDestroy also runs it directly, so nothing is left lit.
     */
    private final Runnable pulseEnd = new Runnable() {
        public void run() {
            flashView.setVisibility(View.INVISIBLE);
            try {
                if (torch != null) {
                    torch.turnOff();
                }
            } catch (CameraAccessException e) {
                Crashlytics.logException(e);
            }
        }
    };
    private final BroadcastReceiver strobeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                // With no torch controller, the screen flash still happens.
                if (torch != null && settings.isLedEnabled()) {
                    torch.turnOn();
                }
            } catch (CameraAccessException e) {
                Crashlytics.logException(e);
            }
            // Screen mode 0 is off, so the flash view is left as it is.
            if (settings.getScreenMode() != 0) {
                flashView.setBackgroundColor(settings.getColor());
                flashView.setVisibility(View.VISIBLE);
            }
            // Removing the pending end before posting a new one lets a strobe inside a pulse
            // extend it. For example, strobes at 0 and 30 ms keep the light on until 70 ms;
            // without the removal, the first end would darken the second pulse at 40 ms.
            handler.removeCallbacks(pulseEnd);
            handler.postDelayed(pulseEnd, PULSE_MS);
        }
    };
    private final BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the three registered actions arrive here. Any action that is neither the mic
            // error nor the noise silence gets the music-silence text.
            int text = action.equals(getString(R.string.INTENT_MIC_EXCEPTION)) ? R.string.toast_mic_exception
                    : action.equals(getString(R.string.INTENT_SILENCE_NOISE)) ? R.string.toast_silence_noise
                    : R.string.toast_silence_music;
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        settings = AppSettings.getInstance(appContext);
        setContentView(R.layout.activity_strobe);
        flashView = findViewById(R.id.flash_view);
        // Null only on a fresh launch. A recreated activity therefore neither counts another
        // launch nor adds a second SensitivityFragment over the restored one.
        if (savedInstanceState == null) {
            settings.setLaunchCount(settings.getLaunchCount() + 1);
            getFragmentManager().beginTransaction().add(R.id.fragment_container, SensitivityFragment.newInstance()).commit();
        }
        // A null controller means no torch, and that result is stored as the hasFlash setting.
        torch = TorchController.getInstance();
        settings.setHasFlash(torch != null);
        // The product list is rebuilt from the stored unlocks every time the activity is created.
        fillPurchases();

        // Strobes are accepted only from senders holding the app's permission; the notices require
        // no permission.
        register(strobeReceiver, new IntentFilter(getString(R.string.INTENT_STROBE)), getString(R.string.PERMISSION_MUSICSTROBE));
        IntentFilter notices = new IntentFilter(getString(R.string.INTENT_MIC_EXCEPTION));
        notices.addAction(getString(R.string.INTENT_SILENCE_NOISE));
        notices.addAction(getString(R.string.INTENT_SILENCE_MUSIC));
        register(noticeReceiver, notices, null);

        // The answer to this request is not handled here, and the service below starts whether or
        // not the permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        // If strobing was on when the app last closed, it resumes with the stored sound mode.
        if (settings.isStrobeOn()) {
            startService(strobeService());
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(strobeReceiver);
        unregisterReceiver(noticeReceiver);
        // Stopped with the same mode-based intent that started it.
        stopService(strobeService());
        handler.removeCallbacks(pulseEnd);
        // Runs the pending end at once, so the torch and flash are off before the torch is
        // released.
        pulseEnd.run();
        if (torch != null) {
            torch.release();
        }
        super.onDestroy();
    }

    /**
     * The app's own broadcasts only; Android 13 and later ask for that to be said.
     */
    private void register(BroadcastReceiver receiver, IntentFilter filter, String permission) {
        // RECEIVER_NOT_EXPORTED exists only from Android 13, so older versions use the
        // four-argument form. A null permission accepts any sender.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, permission, null);
        }
    }

    private Intent strobeService() {
        // The stored mode picks the service class. A stop must therefore happen before the mode
        // changes, or it would target the new mode's class instead of the running one.
        return new Intent(this, soundModeServices[settings.getSoundMode()]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_strobe, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.strobe).setChecked(settings.isStrobeOn());
        menu.findItem(R.id.led).setChecked(settings.isLedEnabled());
        menu.findItem(R.id.help).setChecked(settings.isHelpShowing());
        // Items are checked by index, which relies on AppSettings keeping both modes within the
        // arrays' ranges.
        menu.findItem(soundModeItems[settings.getSoundMode()]).setChecked(true);
        menu.findItem(screenModeItems[settings.getScreenMode()]).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.strobe:
                // The flag is toggled first, and its new value then decides between starting and
                // stopping the mode's service.
                settings.setStrobeOn(!settings.isStrobeOn());
                if (settings.isStrobeOn()) {
                    startService(strobeService());
                } else {
                    stopService(strobeService());
                }
                break;
            case R.id.led:
                settings.setLedEnabled(!settings.isLedEnabled());
                break;
            case R.id.sound_noise:
                switchSoundMode(0);
                break;
            case R.id.sound_internal:
                // A locked mode leaves the current mode unchanged and opens the shop instead.
                if (isUnlockedElseShop(settings.isInternalUnlocked(), "internal")) {
                    switchSoundMode(1);
                }
                break;
            case R.id.sound_fast:
                switchSoundMode(2);
                break;
            case R.id.screen_off:
                settings.setScreenMode(0);
                break;
            case R.id.screen_fullscreen:
                settings.setScreenMode(1);
                break;
            case R.id.screen_stars:
                if (isUnlockedElseShop(settings.isStarsUnlocked(), "stars")) {
                    settings.setScreenMode(2);
                }
                break;
            case R.id.screen_hearts:
                if (isUnlockedElseShop(settings.isHeartsUnlocked(), "hearts")) {
                    settings.setScreenMode(3);
                }
                break;
            case R.id.screen_sports:
                if (isUnlockedElseShop(settings.isSportsUnlocked(), "sports")) {
                    settings.setScreenMode(4);
                }
                break;
            case R.id.help:
                settings.setHelpShowing(!settings.isHelpShowing());
                onHelpChangeListener.onHelpChange(settings.isHelpShowing());
                break;
            case R.id.shop:
                // A null sku opens the shop with no product selected.
                openShop(null);
                break;
            case R.id.share:
                showFragment(new ShareFragment(), R.string.tag_fragment_share);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * While strobing, the service of the old mode is stopped and the one of the new mode started.
     */
    private void switchSoundMode(int mode) {
        if (settings.isStrobeOn()) {
            stopService(strobeService());
        }
        settings.setSoundMode(mode);
        if (settings.isStrobeOn()) {
            startService(strobeService());
        }
    }

    /**
     * A locked mode opens the shop with its product selected.
     */
    private boolean isUnlockedElseShop(boolean unlocked, String sku) {
        if (!unlocked) {
            openShop(sku);
        }
        return unlocked;
    }

    private void openShop(String sku) {
        Bundle arguments = new Bundle();
        arguments.putString("Shop_item_sku", sku);
        ShopFragment shop = new ShopFragment();
        shop.setArguments(arguments);
        showFragment(shop, R.string.tag_fragment_shop);
    }

    private void showFragment(Fragment fragment, int tagRes) {
        // Added to the back stack so Back returns to the strobe screen and purchase can close the
        // shop by popping it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, getString(tagRes))
                .addToBackStack(null)
                .commit();
    }

    /**
     * One entry per product; addEntry keeps only those not yet unlocked.
     */
    private void fillPurchases() {
        String[] titles = getResources().getStringArray(R.array.shop_titles);
        String[] descriptions = getResources().getStringArray(R.array.shop_descriptions);
        String[] hints = getResources().getStringArray(R.array.shop_hints);
        // Read before the list is cleared, so recently touched entries still count.
        boolean[] unlocked = {false, settings.isStarsUnlocked(), settings.isHeartsUnlocked(),
                settings.isSportsUnlocked(), settings.isInternalUnlocked(), settings.isAdsFree()};
        Purchases.clearEntries();
        for (int i = 0; i < productKeys.length; i++) {
            Purchases.addEntry(new Purchases.ProductEntry(productKeys[i], titles[i], getDrawable(productIcons[i]),
                    descriptions[i], hints[i], unlocked[i]));
        }
        // addEntry skips owned products, and once any product is missing from the list,
        // removeBuyAllEntry drops buy-all as well. For example, with stars unlocked the list holds
        // hearts, sports, internal and ads_free: the four rows the shop test counts.
        Purchases.removeBuyAllEntry();
    }

    @Override
    public void onShopItemSelected(final Purchases.ProductEntry item) {
        // The shop reports the selection while it binds its list, so the purchase runs after that.
        handler.post(new Runnable() {
            public void run() {
                purchase(item.key);
            }
        });
    }

    private void purchase(String key) {
        // A failed payment changes nothing except showing the toast, and the shop stays open.
        if (!Billing.purchase(key)) {
            Toast.makeText(this, R.string.toast_not_purchased, Toast.LENGTH_SHORT).show();
            return;
        }
        // An unknown key records nothing, but the shop is still closed and the list rebuilt.
        switch (key) {
            case "buy_all":
                settings.setAllPurchased(true);
                break;
            case "stars":
                settings.setStarsPurchased(true);
                break;
            case "hearts":
                settings.setHeartsPurchased(true);
                break;
            case "sports":
                settings.setSportsPurchased(true);
                break;
            case "internal":
                settings.setInternalPurchased(true);
                break;
            case "ads_free":
                settings.setAdsRemoved(true);
                break;
        }
        // Pops the shop that showFragment pushed, then rebuilds the list so the bought product
        // leaves it.
        getSupportFragmentManager().popBackStackImmediate();
        fillPurchases();
    }

    /**
     * Called on every help toggle from the menu, with the new state.
     */
    public interface OnHelpChangeListener {
        void onHelpChange(boolean enabled);
    }

}
