package fr.norvivan.duaalmoslim1;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio28469_InfoFailure implements Runnable {
	final Audio28469 this$0;

	Audio28469_InfoFailure(final Audio28469 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
