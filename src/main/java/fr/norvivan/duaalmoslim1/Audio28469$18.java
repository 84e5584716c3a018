package fr.norvivan.duaalmoslim1;

/**
 * Shows the track info dialog with only the item's title and description, the other fields blank.
 */
final class Audio28469$18 implements Runnable {
	final AudioItem val$item;
	final Audio28469 this$0;

	Audio28469$18(final Audio28469 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Closes dialog 3 first so dialog 2 replaces it rather than stacking above it.
		this.this$0.removeDialog(3);
		Audio28469.access$5300(this.this$0);
		Audio28469.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio28469.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
