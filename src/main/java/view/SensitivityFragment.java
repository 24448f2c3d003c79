/*
 * Lets the user set an integer strobe sensitivity by swiping on the layout or dragging a seek bar,
 * and shows the value in a numbers overlay that hides one second after the last touch. Each touch
 * event is copied into its own AsyncTask: onPreExecute shows the overlay, doInBackground turns
 * movement into at most one step up or down, and onPostExecute stores the level in AppSettings,
 * redraws and restarts the hide timer. A shared-preference listener rereads the level whenever its
 * key changes, so the text and seek bar follow level changes saved from anywhere. The fragment
 * also installs a HelpChangeHandler on its StrobeActivity, which toggles auto-hide and the seek
 * bar.
 */
package view;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import today.app.a.amusicstrobe.R;
import today.app.musicstrobe.AppSettings;
import today.app.musicstrobe.StrobeActivity;

import static java.lang.Math.abs;

public class SensitivityFragment extends Fragment implements View.OnTouchListener
{
    static final String LOG_TAG = SensitivityFragment.class.getSimpleName() + ": ";
    private final Handler handler = new Handler();
    /**
     * When false, scheduleHide only cancels a pending hide, so the overlay stays on screen.
     */
    boolean autoHide = true;
    /**
     * Volatile because the gesture task changes it off the UI thread while the UI thread reads it;
     * steps made by updateSensitivity stay within 0..maxSensitivity.
     */
    volatile int sensitivity;
    SeekBar seekBar;
    AppSettings settings;
    /**
     * Position of the last accepted touch point; set on ACTION_DOWN and again after every step.
     */
    private volatile float touchStartX;
    private volatile float touchStartY;
    /**
     * Offset of the current touch from the last recorded touch position.
     */
    private volatile float deltaX;
    private volatile float deltaY;
    private FrameLayout numbersLayout;
    private TextView sensitivityText;
    private int maxSensitivity;
    /**
     * Set to the fragment most recently created by newInstance.
     */
    private static SensitivityFragment instance;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Posted on the main-thread handler by scheduleHide; because any pending copy is removed
     * first, only the timer from the latest event fires.
     */
    private final Runnable hideRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            numbersLayout.setVisibility(View.INVISIBLE);
        }
    };

    public static SensitivityFragment newInstance() {
        instance = new SensitivityFragment();
        return instance;
    }

    /**
     * Called from doInBackground, one step per accepted gesture and clamped: with a maximum of 10,
     * an increase at 10 stays 10 and a decrease at 0 stays 0.
     */
    final void updateSensitivity(final boolean increase)
    {
        if (!increase)
        {
            sensitivity = sensitivity > 0 ? sensitivity - 1 : 0;// decrement sensitivity
        }
        else
        {
            sensitivity = sensitivity < maxSensitivity ? sensitivity + 1 : maxSensitivity;// increment sensitivity
        }
    }

    /**
     * Touches views, so it runs only on the UI thread; seekBar is still null on its first call
     * from onCreateView, hence the check.
     */
    final void refreshDisplay()
    {
        sensitivityText.setText(Integer.toString(sensitivity));
        if (seekBar != null)
        {
            seekBar.setProgress(sensitivity);
        }
    }

    public final void showOverlay()
    {
        numbersLayout.setVisibility(View.VISIBLE);
    }

    public final void scheduleHide()
    {
        handler.removeCallbacks(hideRunnable);
        // With auto-hide off, the removal above is the whole effect.
        if (autoHide)
        {
            try
            {
                handler.postDelayed(hideRunnable, 1000);
            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance();

        // Read here so onCreateView can show the stored level at once.
        sensitivity = settings.getStrobeLevel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sensitivity, container, false);

        // Set before the touch listener is attached, so every gesture step is clamped to this
        // value.
        maxSensitivity = getResources().getInteger(R.integer.maxStandart);

        sensitivityText = rootView.findViewById(R.id.tv_sensitivity_numbers);
        // Only the text is filled here, since seekBar is found further down and gets its progress
        // separately.
        refreshDisplay();

        numbersLayout = rootView.findViewById(R.id.layout_sensitivity_numbers);
        // The overlay stays hidden until the first touch.
        numbersLayout.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.sensitivity_layout).setOnTouchListener(this);

        seekBar = rootView.findViewById(R.id.seek_bar_sensitivity);
        seekBar.setProgress(sensitivity);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        // Show/hide seekBar on help change
        StrobeActivity activity;
        try
        {
            activity = (StrobeActivity) getActivity();
        }
        catch (ClassCastException e)
        {
            // Rethrows with a message naming the required host type.
            throw new ClassCastException(LOG_TAG + "Activity must be instance of StrobeActivity");
        }
        // Replaces whatever handler the activity held, so only this latest view reacts to help
        // changes.
        activity.onHelpChangeListener = new HelpChangeHandler(this);

        // Refresh sensitivity on change in shared preferences
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                if (key.equals(AppSettings.getStrobeLevelKey()))
                {
                    sensitivity = settings.getStrobeLevel();
                    refreshDisplay();
                }
            }
        };
        settings.addPreferenceListener(prefsListener);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops preference callbacks once the fragment leaves its activity.
        settings.removePreferenceListener(prefsListener);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        // Each event gets its own task, with a copy, as the framework reuses the event once this
        // returns. Returning true consumes ACTION_DOWN, so the following ACTION_MOVE events keep
        // arriving here.
        new TouchGestureTask().execute(MotionEvent.obtain(event));
        return true;
    }

    /**
     * This AsyncTask handles touch gestures to control sensitivity.
     * <p/>
     * Swiping up or to the right increases the sensitivity.
     * Swiping down or to the left decreases it.
     */
    private final class TouchGestureTask extends AsyncTask<MotionEvent, Void, Boolean>
    {
        @Override
        protected final void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread for every event, including ones that end up changing nothing.
            showOverlay();
        }

        @Override
        protected final Boolean doInBackground(MotionEvent... params)
        {
            return handleTouch(params);
        }

        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // True only when a move crossed the threshold, so plain down or up events neither save
            // nor redraw.
            if (result)
            {
                settings.setStrobeLevel(sensitivity);
                refreshDisplay();
            }
            // Restarted on every event, so the overlay stays while the finger moves and vanishes
            // one second after the last event.
            scheduleHide();
        }

        private Boolean handleTouch(final MotionEvent... params)
        {
            boolean result = false;
            try
            {
                final MotionEvent event = params[0];

                // Actions other than down and move, such as ACTION_UP, fall through and return
                // false.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX(0);
                        touchStartY = event.getY(0);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        deltaX = event.getX(0) - touchStartX;
                        deltaY = event.getY(0) - touchStartY;

                        // Example: start (100, 200), finger now at (105, 185) gives deltaX 5,
                        // deltaY -15; 15 exceeds 10, the vertical branch wins and deltaY is
                        // negative, so the level rises by one.
                        if (abs(deltaX) > 10 || abs(deltaY) > 10)
                        {
                            final boolean increase;

                            // gesture right or left
                            if (abs(deltaX) > abs(deltaY))
                            {
                                // Equal horizontal and vertical offsets go to the vertical branch.
                                increase = deltaX > 0;
                            }
                            else// gesture up or down
                            {
                                // Screen y grows downward, so a negative offset means an upward
                                // swipe.
                                increase = deltaY < 0;
                            }
                            updateSensitivity(increase);
                            // Resetting the start makes one long swipe give one step per further
                            // movement of more than 10 pixels, not one step per event.
                            touchStartX = event.getX(0);
                            touchStartY = event.getY(0);
                            result = true;
                        }
                        break;
                }
            }
            catch (IllegalArgumentException e)
            {
                // A failed pointer read is logged and the event counts as no change.
                Crashlytics.logException(e);
            }
            return result;
        }
    }
}
