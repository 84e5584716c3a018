package fr.norvivan.duaalmoslim1;

final class Audio28467$18 implements Runnable {
	final Audio28467 this$0;
	final AudioItem item;

	Audio28467$18(Audio28467 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same as the TrackInfoListener path, but with no track info. prepareTrackInfoDialog runs
		// here before the fields are set.
		this.this$0.removeDialog(3);
		Audio28467.clearTrackInfo(this.this$0);
		Audio28467.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		Audio28467.updateTrackInfoFields(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
