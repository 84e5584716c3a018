/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone and shows dialog 2
 * after removing dialog 3.
 */
package fr.norvivan.duaalmoslim1;

final class Audio28467_FallbackInfo implements Runnable {
	final Audio28467 activity;
	final AudioItem item;

	Audio28467_FallbackInfo(Audio28467 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same as the metadata listener path, but with no track info.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackItem = null;
		// Only the title and description come from the item; every other metadata field is set to
		// empty, replacing any earlier values.
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
