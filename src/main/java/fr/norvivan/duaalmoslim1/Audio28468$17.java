package fr.norvivan.duaalmoslim1;

/**
 * Fills the track info fields from the lookup result and then swaps dialog 3 for dialog 2.
 */
final class Audio28468$17 implements TrackInfoListener {
    final Audio28468 audio;
    final AudioItem audioItem;

    Audio28468$17(final Audio28468 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        // The reset comes before the fields are set, so values from an earlier track cannot leak
        // into this one.
        Audio28468.resetTrackInfo(audio);

        audio.trackInfoTitle = audioItem.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // The views are refreshed before dialog 2 is shown, so it opens with the new values.
        Audio28468.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio28468.stopRefreshing(audio);
        audio.showDialog(2);
    }
}
