package fr.norvivan.duaalmoslim1;

/**
 * Fills the track info fields from the result, using empty strings when none was returned.
 */
final class Audio28469$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio28469 this$0;

	Audio28469$17(final Audio28469 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens so the two never show at once.
		this.this$0.removeDialog(3);
		Audio28469.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, since this path only shows an item's own details.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio28469.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio28469.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
