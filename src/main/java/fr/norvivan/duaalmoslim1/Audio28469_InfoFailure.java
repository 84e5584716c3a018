/*
 * Runnable that, when run, removes the activity's managed dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package fr.norvivan.duaalmoslim1;

import android.widget.Toast;

final class Audio28469_InfoFailure implements Runnable {
	final Audio28469 activity;

	Audio28469_InfoFailure(final Audio28469 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
