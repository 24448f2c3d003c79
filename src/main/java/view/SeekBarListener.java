/*
 * Forwards seek bar events to SensitivityFragment. A user drag writes the level into both the
 * fragment and AppSettings, and touch start and end show the overlay and schedule its hiding.
 */
package view;

import android.widget.SeekBar;

/**
 * Stores the sensitivity the user sets on the seek bar; the number overlay shows while the bar is
 * touched.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final SensitivityFragment fragment;

    SeekBarListener(SensitivityFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress set from code is not written back to the fragment or to the settings.
        if (fromUser)
        {
            fragment.sensitivity = progress;
            fragment.settings.setStrobeLevel(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
        fragment.showOverlay();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        fragment.scheduleHide();
    }
}
