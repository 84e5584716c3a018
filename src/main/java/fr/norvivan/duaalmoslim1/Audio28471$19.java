package fr.norvivan.duaalmoslim1;

final class Audio28471$19 implements java.lang.Runnable {
	final /* synthetic */ Audio28471 outer;

	Audio28471$19(Audio28471 audio28471) {
		outer = audio28471;
	}

	/**
	 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
	 */
	public void run() {
		outer.removeDialog(3);
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
