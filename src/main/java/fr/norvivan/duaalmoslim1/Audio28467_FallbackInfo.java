package fr.norvivan.duaalmoslim1;

final class Audio28467_FallbackInfo implements Runnable {
	final Audio28467 this$0;
	final AudioItem item;

	Audio28467_FallbackInfo(Audio28467 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same as the metadata listener path, but with no track info.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.gettingTrackItem = null;
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
