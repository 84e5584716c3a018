package fr.norvivan.duaalmoslim1;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that the track info could not be fetched.
 */
final class Audio28468$19 implements Runnable {
    final Audio28468 audio;

    Audio28468$19(final Audio28468 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
