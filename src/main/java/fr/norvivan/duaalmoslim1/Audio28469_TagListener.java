package fr.norvivan.duaalmoslim1;

/**
 * Fills the track info fields from the file's tags; unreadable tags close the wait with a message.
 */
final class Audio28469_TagListener implements MetadataListener {
	final AudioItem val$item;
	final Audio28469 this$0;

	Audio28469_TagListener(final Audio28469 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadataReady(final TrackMetadata trackInfo) {
		// Dialog 3 is closed before dialog 2 opens so the two never show at once.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = trackInfo.artist;
		this.this$0.trackInfoAlbum = trackInfo.album;
		this.this$0.trackInfoYear = trackInfo.year;
		// The shoutcast field is always cleared, since this path only shows an item's own details.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	@Override
	public final void onMetadataError() {
		this.this$0.metadataTask = null;
		this.this$0.pendingTrackItem = null;
		new Audio28469_InfoFailure(this.this$0).run();
	}
}
