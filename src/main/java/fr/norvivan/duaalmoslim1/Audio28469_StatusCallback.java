package fr.norvivan.duaalmoslim1;

/**
 * Load callback holding the item it was registered for.
 */
final class Audio28469_StatusCallback implements ShoutcastMetadataTask.Listener {
	final AudioItem val$item;
	final Audio28469 this$0;

	Audio28469_StatusCallback(final Audio28469 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadataError(final String uri, final int n) {
		// Only error codes -3 and -1 keep the uri; all other codes are not remembered.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = uri;
		}
		this.this$0.showTrackInfo(this.val$item, LoadResult.empty());
	}

	@Override
	public final void onMetadataReady(final LoadResult loadResult) {
		this.this$0.showTrackInfo(this.val$item, loadResult);
	}
}
