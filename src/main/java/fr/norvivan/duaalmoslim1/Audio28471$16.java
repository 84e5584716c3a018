package fr.norvivan.duaalmoslim1;

final class Audio28471$16 implements TrackInfoFetcher.LoadCallback {
	final /* synthetic */ Audio28471 outer;
	
	final /* synthetic */ AudioItem audioItem;

	Audio28471$16(Audio28471 audio28471, AudioItem item) {
		outer=audio28471;
		audioItem=item;
	}
	
	public void onLoaded(LoadResult loadResult) {
		outer.showTrackInfo(audioItem, loadResult);
	}
	
	/**
	 * Codes -1 and -3 record the returned text in lastBadHtml. Code -2 and any other code are
	 * ignored.
	 */
	public void onError(String s, int i)
	{
		switch (i)
		{
		case -1:
			break;
		case -3:
			break;
		case -2:
		default:
			return;
		}
		outer.lastBadHtml=s;
	}
}
