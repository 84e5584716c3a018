package fr.norvivan.duaalmoslim1;

final class Audio28471$18 implements java.lang.Runnable {
	final /* synthetic */ Audio28471 outer;
	
	final /* synthetic */ AudioItem audioItem;

	Audio28471$18(Audio28471 audio28471, AudioItem item) {
		outer=audio28471;
		audioItem=item;
	}
	
	/**
	 * Shows dialog 2 with only the item's own title and description, after clearing the other info
	 * fields.
	 */
	public void run() {
		outer.removeDialog(3);
		outer.removeInfoText();
		outer.stopPlayback();
		outer.trackInfoTitle=audioItem.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=audioItem.description;
		outer.addInfoText();
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
}
