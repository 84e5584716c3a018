/*
 * Receives the tags read for the item the Audio28469 screen is waiting on. Both outcomes first
 * clear the screen's metadataTask and pendingTrackItem. Only success fills the info fields and
 * opens the dialog.
 */
package fr.norvivan.duaalmoslim1;

/**
 * Fills the track info fields from the file's tags; unreadable tags close the wait with a message.
 */
final class Audio28469_TagListener implements MetadataListener {
	final AudioItem item;
	final Audio28469 activity;

	Audio28469_TagListener(final Audio28469 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(final TrackMetadata trackInfo) {
		// Dialog 2 is opened only after every info field below is set.
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = trackInfo.artist;
		this.activity.trackInfoAlbum = trackInfo.album;
		this.activity.trackInfoYear = trackInfo.year;
		// Tags from a file carry no server text, so the field is blanked rather than left holding
		// a previous item's value.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Each newly shown track starts scrolled to the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	@Override
	public final void onMetadataError() {
		this.activity.metadataTask = null;
		this.activity.pendingTrackItem = null;
		new Audio28469_InfoFailure(this.activity).run();
	}
}
