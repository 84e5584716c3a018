package fr.norvivan.duaalmoslim1;

/** A live stream's status as its server's 7.html page gives it. */
public class LoadResult
	{
	/**
	 * The single shared empty result; a newly built all-zero LoadResult is never == to it.
	 */
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while a source feeds the stream, 0 when it is off the air. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Every field is final, so a result never changes once built.
	 */
	public LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
		{
			this.currentListeners = currentListeners;
			this.streamStatus = streamStatus;
			this.peakListeners = peakListeners;
			this.maxListeners = maxListeners;
			this.uniqueListeners = uniqueListeners;
			this.bitrate = bitrate;
			this.songTitle = songTitle;
		}

	/** The result that stands for "no status"; compared by identity. */
	public static LoadResult empty()
		{
			return EMPTY;
		}

	public String getSongTitle()
		{
			return songTitle;
		}
	}
