package fr.norvivan.duaalmoslim1;

/**
 * Load callback for one item. A result is shown as it came.
 */
final class Audio28471_StatusCallback implements ShoutcastMetadataTask.Listener {
	final Audio28471 activity;
	
	final AudioItem audioItem;

	Audio28471_StatusCallback(Audio28471 audio28471, AudioItem item) {
		activity=audio28471;
		audioItem=item;
	}
	
	public void onMetadataReady(LoadResult loadResult) {
		activity.showTrackInfo(audioItem, loadResult);
	}
	
	/**
	 * Codes -1 and -3 record the failing uri in lastBadHtml. Code -2 and any other code are not
	 * remembered. The dialog then shows the item's own info.
	 */
	public void onMetadataError(String uri, int code)
	{
		switch (code)
		{
		case -1:
		case -3:
			activity.lastBadHtml=uri;
			break;
		case -2:
		default:
			break;
		}
		activity.showTrackInfo(audioItem, LoadResult.empty());
	}
}
