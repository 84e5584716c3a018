package fr.norvivan.duaalmoslim1;

import android.widget.Toast;

final class Audio28467$19 implements Runnable {
	final Audio28467 this$0;

	Audio28467$19(Audio28467 activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
