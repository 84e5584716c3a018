package fr.norvivan.duaalmoslim1;

final class Audio28467$16 implements AudioListenerHolder.LoadCallback {
    final Audio28467 this$0;
    final AudioItem item;

    Audio28467$16(Audio28467 activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoadResult(LoadResult result)
    {
        // Shows info for the item captured when this callback was created.
        Audio28467.showTrackInfo(this.this$0, this.item, result);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the html on the activity; other codes are ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
