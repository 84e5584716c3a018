package fr.norvivan.duaalmoslim1;

/**
 * Callback for the attributes load of one item. It shows the track info dialog on success.
 */
final class Audio28468$16 implements AttributesLoader.LoadCallback {
    final Audio28468 audio;
    final AudioItem audioItem;

    Audio28468$16(final Audio28468 audio,
                  final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult audioItemAttributes) {
        Audio28468.showTrackInfoDialog(audio, audioItem, audioItemAttributes);
    }

    @Override
    public final void onFailed(final String pathOrUri, final int errorStatus) {
        // only these two failure statuses are remembered
        if ((errorStatus == -3) ||
                (errorStatus == -1)) {
            audio.lastFailedUrl = pathOrUri;
        }
    }
}
