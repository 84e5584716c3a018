package fr.norvivan.duaalmoslim1;

/**
 * Load callback holding the item it was registered for.
 */
final class Audio28469$16 implements AudioListenerHolder.LoadCallback {
	final AudioItem val$item;
	final Audio28469 this$0;

	Audio28469$16(final Audio28469 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onLoadError(final String lastBadHtml, final int n) {
		// Only error codes -3 and -1 keep the returned text; all other codes are ignored.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}

	@Override
	public final void onLoadResult(final LoadResult loadResult) {
		Audio28469.access$3300(this.this$0, this.val$item, loadResult);
	}
}
