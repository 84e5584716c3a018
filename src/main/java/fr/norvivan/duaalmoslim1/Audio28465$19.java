package fr.norvivan.duaalmoslim1;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio28465$19 implements Runnable {
	final Audio28465 audio;
	
	Audio28465$19(Audio28465 a) {
		this.audio = a;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);			
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
