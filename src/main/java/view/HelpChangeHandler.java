/*
 * Keeps the sensitivity screen in step with help mode: with help on, the numbers overlay is shown
 * and stays up while the seek bar is hidden; with help off, the seek bar returns and the overlay
 * hides itself again after the usual delay.
 */
package view;

import android.view.View;

import today.app.musicstrobe.StrobeActivity;
import today.app.musicstrobe.StrobeHelper;

final class HelpChangeHandler implements StrobeActivity.OnHelpChangeListener
{
    final SensitivityFragment fragment;

    HelpChangeHandler(SensitivityFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onHelpChange(final boolean enabled)
    {
        StrobeHelper.resetHelp();

        // Must be set before scheduleHide, which reads autoHide to decide whether to post a new
        // hide.
        fragment.autoHide = !enabled;
        // Restarts the hide timer, or with help on only cancels a pending hide.
        fragment.scheduleHide();

        if (!enabled)
        {
            fragment.seekBar.setVisibility(View.VISIBLE);
        }
        else
        {
            fragment.showOverlay();
            fragment.seekBar.setVisibility(View.INVISIBLE);
        }
    }
}
