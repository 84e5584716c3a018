package fr.norvivan.duaalmoslim1;

/**
 * Fills the track info fields for an item and shows dialog 2. A null trackInfo gives empty artist,
 * album and year.
 */
final class Audio28465$17 implements TrackInfoListener {
	final Audio28465 audio;
	final AudioItem item;
	
	Audio28465$17(Audio28465 a, AudioItem i) {
		this.audio = a;
		this.item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before the fields are reset and dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			// Empty strings rather than null, so the view never shows stale or null values.
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);									
	}
	
}
