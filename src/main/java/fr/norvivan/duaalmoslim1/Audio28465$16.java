package fr.norvivan.duaalmoslim1;

/**
 * Load callback for one item. A result shows its track info, and error codes -3 and -1 keep the
 * returned HTML.
 */
final class Audio28465$16 implements AudioListenerHolder.LoadCallback {
	final Audio28465 audio;
	final AudioItem item;
	
	Audio28465$16(Audio28465 a, AudioItem i) {
		this.audio = a;
		this.item = i;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);				
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1: {
			// Kept only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
			audio.lastBadHtml = html;
			break;
		}
		default: {
			break;
		}
		}
	}
}
