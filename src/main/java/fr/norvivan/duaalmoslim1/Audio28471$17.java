package fr.norvivan.duaalmoslim1;

final class Audio28471$17 implements TrackInfoListener {
	final /* synthetic */ Audio28471 outer;
	
	final /* synthetic */ AudioItem audioItem;

	Audio28471$17(Audio28471 audio28471, AudioItem item) {
		outer=audio28471;
		audioItem=item;
	}
	
	/**
	 * With no track info, the fields are filled from the audio item alone and the others are left
	 * empty.
	 */
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.removeInfoText();
		if (trackInfo != null) {
			outer.trackInfoTitle=audioItem.title;
			outer.trackInfoArtist=trackInfo.artist;
			outer.trackInfoAlbum=trackInfo.album;
			outer.trackInfoYear=trackInfo.year;
		} else {
			outer.trackInfoTitle=audioItem.title;
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
		}
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=audioItem.description;
		outer.addInfoText();
		outer.showingTrackInfo=true;
		// Playback stops before dialog 2 opens to show the gathered track info.
		outer.stopPlayback();
		outer.showDialog(2);
	}
}
