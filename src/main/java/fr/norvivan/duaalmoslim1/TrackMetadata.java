package fr.norvivan.duaalmoslim1;

/** The tags of an audio file; a missing tag is "". */
public class TrackMetadata
	{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String comment;

	/**
	 * Stores the tags as given, with no conversion.
	 */
	public TrackMetadata(String title, String artist, String album, String year, String comment)
		{
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.year = year;
			this.comment = comment;
		}
	}
