/*
 * Shows the share screen, which holds an image view and an action-bar share item. Choosing that
 * item opens the system chooser with a plain-text Play Store link built from the app's package
 * name, then sends a share event to Analytics. The screen view is logged on each resume.
 */
package view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import today.app.a.amusicstrobe.R;
import today.app.musicstrobe.Analytics;
import today.app.musicstrobe.StrobeHelper;

public class ShareFragment extends Fragment
{
	protected static final String LOG_TAG = ShareFragment.class.getSimpleName() + ": ";

	private ImageView qrImageView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so the root view gets no layout parameters from a container.
		View rootView = inflater.inflate(R.layout.fragment_share, null);

		qrImageView = rootView.findViewById(R.id.iv__print_qr);

		// Request the options menu
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getActivity().getMenuInflater().inflate(R.menu.action_bar_share, menu);

		MenuItem shareMenuItem = menu.findItem(R.id.bShare);
		StrobeHelper.attachTo(shareMenuItem);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean result;

		// @formatter:off
		//noinspection SimplifiableIfStatement
		switch (id)
		{
			case R.id.bShare:
        		Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_ms_for_dj));
        		// The resource string is appended straight after the package name with no
        		// separator added.
        		String shareLink = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + getString(R.string.uri_music_strobe_share);
        		intent.putExtra(Intent.EXTRA_TEXT, shareLink);

        		startActivity(Intent.createChooser(intent, "Share"));
        		// Log this custom event
        		Analytics.sendResourceEvent(R.string.ga_category_user, R.string.ga_action_share_sent, null);
        		result = true;
				break;

			default:
				// Items other than the share button keep the default handling.
				result = super.onOptionsItemSelected(item);
        		break;
		}
		// @formatter:on
		return result;
	}

	@Override
    public final void onResume()
    {
        // Logged on every resume, so returning to this screen counts again.
        Analytics.logScreen("Fragment " + getString(R.string.tag_fragment_share));
        super.onResume();
    }
}
