package fr.norvivan.duaalmoslim1;

/**
 * Load callback for one item. A result shows its track info, and error codes -3 and -1 keep the
 * failing uri.
 */
final class Audio28465_StatusCallback implements ShoutcastMetadataTask.Listener {
	final Audio28465 audio;
	final AudioItem item;
	
	Audio28465_StatusCallback(Audio28465 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReady(LoadResult result) {
		audio.showTrackInfo(item, result);				
	}

	@Override
	public final void onMetadataError(String uri, int code) {
		switch (code) {
		case -3:
		case -1: {
			// Kept only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
			audio.lastBadHtml = uri;
			break;
		}
		default: {
			break;
		}
		}
		// Every error, whatever its code, still shows the item's info from an empty result.
		audio.showTrackInfo(item, LoadResult.empty());
	}
}
