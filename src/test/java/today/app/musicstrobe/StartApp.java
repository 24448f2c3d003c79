/*
 * Launches StrobeActivity under Robolectric and prints, depth first, every visible non-empty text
 * in its window, then the title of each options-menu item. It asserts nothing.
 */
package today.app.musicstrobe;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches StrobeActivity and prints what its screen shows: the visible
 * texts and the menu titles.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StrobeActivity activity = Robolectric.setupActivity(StrobeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }

    private static void print(View view) {
        // A hidden view also hides its whole subtree, so it is skipped together with its children.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels print. An empty TextView prints nothing and
        // is not searched further.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
