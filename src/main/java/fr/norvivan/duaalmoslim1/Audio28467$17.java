package fr.norvivan.duaalmoslim1;

final class Audio28467$17 implements TrackInfoListener {
	final Audio28467 this$0;
	final AudioItem item;

	Audio28467$17(Audio28467 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio28467.clearTrackInfo(this.this$0);
		this.this$0.trackTitle = this.item.title;
		// A null trackInfo leaves empty strings, so no value from an earlier track is shown.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// Always cleared, whatever trackInfo holds.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		Audio28467.updateTrackInfoFields(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio28467.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
