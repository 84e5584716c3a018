package fr.norvivan.duaalmoslim1;

/**
 * Load callback for one item. Both outcomes end in showTrackInfo for that item, and an error
 * passes an empty result.
 */
final class Audio28467_StatusCallback implements ShoutcastMetadataTask.Listener {
    final Audio28467 activity;
    final AudioItem item;

    Audio28467_StatusCallback(Audio28467 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReady(LoadResult result)
    {
        // Shows info for the item captured when this callback was created.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onMetadataError(String uri, int errorCode)
    {
        // Only error codes -3 and -1 keep the uri on the activity; other codes are not remembered.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = uri;
        }
        this.activity.showTrackInfo(this.item, LoadResult.empty());
    }
}
