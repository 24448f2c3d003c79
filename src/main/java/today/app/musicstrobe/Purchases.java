/*
 * Keeps a static in-memory list of store product entries that screens look up by key for title,
 * icon or recent-unlock state. touchEntry stamps an entry with the current time, and
 * isRecentlyUnlocked treats it as unlocked for five minutes after, which AppSettings checks beside
 * stored purchase flags. Each lookup uses the first entry with a matching key; title and icon
 * lookups return null when none matches.
 */
package today.app.musicstrobe;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class Purchases {

    private static final String logTag = Purchases.class.getSimpleName() + ": ";
    private static List<ProductEntry> entries = new ArrayList<>();

    public static List<ProductEntry> getEntries() {
        return entries;
    }

    /**
     * Adds only entries not yet enabled; keys are not checked for duplicates.
     */
    public static void addEntry(ProductEntry entry) {
        if (!entry.enabled) {
            entries.add(entry);
        }
    }

    public static void clearEntries() {
        entries.clear();
    }

    public static String getEntryTitle(String key) {
        for (ProductEntry entry : entries) {
            if (entry.key.equals(key)) {
                return entry.title;
            }
        }
        return null;
    }

    public static Drawable getEntryIcon(String key) {
        for (ProductEntry entry : entries) {
            if (entry.key.equals(key)) {
                return entry.icon;
            }
        }
        return null;
    }

    public static boolean isRecentlyUnlocked(String key) {
        for (ProductEntry entry : entries) {
            // 300000 ms is five minutes. An entry never touched keeps lastUnlockTime 0, so the
            // difference is the full epoch time and the check fails.
            if (entry.key.equals(key) && (System.currentTimeMillis() - entry.lastUnlockTime < 300000L)) {
                return true;
            }
        }
        return false;
    }

    public static void removeBuyAllEntry() {
        // Removes buy_all only when fewer than six entries are listed; returning right after
        // remove avoids going on through the changed list, which the iterator would reject with
        // ConcurrentModificationException.
        if (entries.size() < 6) {
            for (ProductEntry entry : entries) {
                if (entry.key.equals("buy_all")) {
                    entries.remove(entry);
                    return;
                }
            }
        }
    }

    public static void touchEntry(String key) {
        for (ProductEntry entry : entries) {
            if (entry.key.equals(key)) {
                entry.lastUnlockTime = System.currentTimeMillis();
                return;
            }
        }
    }

    public static class ProductEntry {

        public final String key;
        public final String title;
        public final Drawable icon;
        public final String description;
        public final String hint;
        /**
         * The only mutable public field; toString shows it beside the title.
         */
        public boolean enabled;
        private static final String logTag = ProductEntry.class.getSimpleName() + ": ";
        /**
         * Zero until touchEntry stamps it.
         */
        private long lastUnlockTime;

        public ProductEntry(String key, String title, Drawable icon, String description, String hint, Boolean enabled) {
            this.key = key;
            this.title = title;
            this.icon = icon;
            this.description = description;
            this.hint = hint;
            this.enabled = enabled;
        }

        public String toString() {
            return this.title + " = " + this.enabled;
        }
    }

}
