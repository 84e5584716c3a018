package fr.norvivan.duaalmoslim1;

final class Audio28471_StatusCallback implements ShoutcastMetadataTask.Listener {
	final /* synthetic */ Audio28471 outer;
	
	final /* synthetic */ AudioItem audioItem;

	Audio28471_StatusCallback(Audio28471 audio28471, AudioItem item) {
		outer=audio28471;
		audioItem=item;
	}
	
	public void onMetadataReady(LoadResult loadResult) {
		outer.showTrackInfo(audioItem, loadResult);
	}
	
	/**
	 * Codes -1 and -3 record the failing uri in lastBadHtml. Code -2 and any other code are not
	 * remembered. The dialog then shows the item's own info.
	 */
	public void onMetadataError(String s, int i)
	{
		switch (i)
		{
		case -1:
		case -3:
			outer.lastBadHtml=s;
			break;
		case -2:
		default:
			break;
		}
		outer.showTrackInfo(audioItem, LoadResult.empty());
	}
}
