/*
 * Passes a ShoutcastMetadataTask result for one item to the Audio28469 screen's showTrackInfo. On
 * error the screen gets an empty result instead, so both paths end in the same call.
 */
package fr.norvivan.duaalmoslim1;

final class Audio28469_StatusCallback implements ShoutcastMetadataTask.Listener {
	final AudioItem item;
	final Audio28469 activity;

	Audio28469_StatusCallback(final Audio28469 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataError(final String uri, final int code) {
		// Only error codes -3 and -1 keep the uri; all other codes are not remembered.
		if (code == -3 || code == -1) {
			this.activity.lastBadHtml = uri;
		}
		this.activity.showTrackInfo(this.item, LoadResult.empty());
	}

	@Override
	public final void onMetadataReady(final LoadResult loadResult) {
		this.activity.showTrackInfo(this.item, loadResult);
	}
}
