/*
 * Checks AppSettings and Purchases directly, without starting the activity. It covers clamping of
 * the level and modes, the colour of each screen mode, default and purchased unlocks, which
 * entries the list keeps, the five-minute recent unlock, and when buy-all leaves the list.
 */
package today.app.musicstrobe;

import org.junit.Test;

import java.lang.reflect.Field;

import today.app.a.amusicstrobe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the settings and the product list that the jobs rest on.
 */
public class RulesTest extends AppTest {

    /**
     * The title equals the key, so getEntryTitle(key) finds the entry; enabled marks the product
     * as already owned.
     */
    private static Purchases.ProductEntry entry(String key, boolean enabled) {
        return new Purchases.ProductEntry(key, key, null, "Buy", "", enabled);
    }

    @Test
    public void levelsAndModesStayInRange() {
        AppSettings settings = settings();
        settings.setStrobeLevel(130);
        assertEquals(100, settings.getStrobeLevel());
        settings.setStrobeLevel(-5);
        assertEquals(0, settings.getStrobeLevel());
        // Out-of-range modes read back as 0 for sound and 1 for screen here, so both stay usable
        // as array indexes in the activity.
        settings.setSoundMode(3);
        settings.setScreenMode(5);
        assertEquals(0, settings.getSoundMode());
        assertEquals(1, settings.getScreenMode());
        assertEquals(R.string.ga_label_fullscreen_mode, settings.getScreenModeLabel());
    }

    @Test
    public void screenModesSetTheirColours() {
        AppSettings settings = settings();
        // Indexed by mode. The loop starts at 1, so index 0 is never read, and mode 0 is checked
        // after the loop.
        int[] colours = {0, 1, -256, -65536, -1};
        for (int mode = 1; mode <= 4; mode++) {
            settings.setScreenMode(mode);
            assertEquals(colours[mode], settings.getColor());
        }
        settings.setScreenMode(0);
        assertEquals(-1, settings.getColor());
        assertEquals(R.string.ga_label_screen_off_mode, settings.getScreenModeLabel());
    }

    @Test
    public void unlocksFallBackAsStated() {
        AppSettings settings = settings();
        assertTrue(settings.isStarsUnlocked());
        // Writes the stored flag straight through the editor. Stars counts as unlocked until this
        // flag is set to false.
        settings.editor.putBoolean("is_stars_free", false).commit();
        assertFalse(settings.isStarsUnlocked());
        assertFalse(settings.isAdsFree());
        settings.editor.putBoolean("is_ads_free", true).commit();
        assertTrue(settings.isAdsFree());
        assertFalse(settings.isSportsUnlocked());
        settings.setAllPurchased(true);
        assertTrue(settings.isStarsUnlocked() && settings.isHeartsUnlocked() && settings.isSportsUnlocked() && settings.isInternalUnlocked());
    }

    @Test
    public void entriesAreKeptOnlyWhileLockedAndUnlockForFiveMinutes() throws Exception {
        Purchases.addEntry(entry("stars", true));
        Purchases.addEntry(entry("hearts", false));
        // Stars was added as owned, so the list did not keep it, which makes hearts entry 0 below.
        assertNull(Purchases.getEntryTitle("stars"));
        assertFalse(settings().isHeartsUnlocked());
        // Touching a locked entry unlocks it for now, without any purchase.
        Purchases.touchEntry("hearts");
        assertTrue(settings().isHeartsUnlocked());

        Field touched = Purchases.ProductEntry.class.getDeclaredField("lastUnlockTime");
        touched.setAccessible(true);
        // 300001 ms is one millisecond past five minutes, so the unlock no longer counts as
        // recent.
        touched.setLong(Purchases.getEntries().get(0), System.currentTimeMillis() - 300001L);
        assertFalse(Purchases.isRecentlyUnlocked("hearts"));
    }

    @Test
    public void buyAllIsRemovedOnlyWhenSomeProductIsOwned() {
        String[] keys = {"buy_all", "stars", "hearts", "sports", "internal", "ads_free"};
        for (String key : keys) {
            Purchases.addEntry(entry(key, false));
        }
        Purchases.removeBuyAllEntry();
        // While every product is locked, buy-all stays in the list.
        assertEquals(6, Purchases.getEntries().size());
        // Index 5 is ads_free. Once it is gone, buy-all is dropped too, leaving 6 − 2 = 4 entries.
        Purchases.getEntries().remove(5);
        Purchases.removeBuyAllEntry();
        assertNull(Purchases.getEntryTitle("buy_all"));
        assertEquals(4, Purchases.getEntries().size());
    }
}
