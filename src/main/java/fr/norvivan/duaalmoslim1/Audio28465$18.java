package fr.norvivan.duaalmoslim1;

/**
 * Fallback that shows dialog 2 with only the item's title and description, and all other fields
 * empty.
 */
final class Audio28465$18 implements Runnable {
	final Audio28465 audio;
	final AudioItem item;
	
	Audio28465$18(Audio28465 a, AudioItem i) {
		this.audio = a;
		this.item = i;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Here the dialog is refreshed before the fields are filled. Only refreshTrackInfoView
		// sees the new values before showDialog.
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
