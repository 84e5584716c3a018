package fr.norvivan.duaalmoslim1;

/**
 * Shows dialog 2 with only the item's own title and description, with no looked-up metadata.
 */
final class Audio28468$18 implements Runnable {
    final Audio28468 audio;
    final AudioItem audioItem;

    Audio28468$18(final Audio28468 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio28468.resetTrackInfo(audio);
        // Refreshing stops before the fields are filled, so nothing overwrites them while the
        // dialog is open.
        Audio28468.stopRefreshing(audio);
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        Audio28468.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
