package fr.norvivan.duaalmoslim1;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is (an asset, a file, a remote file or a live stream) and its tags. */
public class AudioItem implements Parcelable
	{
	/** What an item's uri names, as written in the playlists' track types. */
	public enum Type
		{
			/**
			 * Only names are written, to parcels and playlists, so renaming a constant breaks
			 * reading them back.
			 */
			ASSET, FILE, REMOTE, STREAM, FEED;

		/** A live stream has no end: it can't be stored, and its info comes from its server. */
		public boolean isLiveStream()
			{
				return this == STREAM;
			}

		static Type parse(String name)
			{
				// Case and surrounding spaces are ignored: " stream " gives STREAM. An unknown
				// name throws IllegalArgumentException.
				return valueOf(name.trim().toUpperCase(java.util.Locale.US));
			}
		}

	/**
	 * empty() returns this one shared instance every time.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String uri, String title, String description, Type type)
		{
			this.uri = uri;
			this.title = title;
			this.description = description;
			this.type = type;
		}

	/** The item that matches no track. */
	public static AudioItem empty()
		{
			return EMPTY;
		}

	public boolean isSameItem(AudioItem other)
		{
			// Items match by uri alone. Titles and tags play no part.
			return other != null && uri.equals(other.uri);
		}

	public static boolean isSameItem(AudioItem first, AudioItem second)
		{
			// False whenever the first is null, even when both are.
			return first != null && first.isSameItem(second);
		}

	public boolean isAsset()
		{
			return type == Type.ASSET;
		}

	/** The uri is a network link, so it can be shared. */
	public boolean isRemote()
		{
			return uri.startsWith("http://") || uri.startsWith("https://");
		}

	/** A remote file, which can be downloaded for offline play. */
	public boolean isCacheable()
		{
			// Only REMOTE is cacheable. A STREAM with an http uri is remote but not cacheable.
			return type == Type.REMOTE;
		}

	@Override
	public int describeContents()
		{
			return 0;
		}

	@Override
	public void writeToParcel(Parcel out, int flags)
		{
			// createFromParcel reads back in this exact order, so the two must change together.
			out.writeString(uri);
			out.writeString(title);
			out.writeString(description);
			out.writeString(type.name());
			out.writeString(artist);
			out.writeString(album);
			out.writeString(year);
		}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
		{
		@Override
		public AudioItem createFromParcel(Parcel in)
			{
				// Arguments evaluate left to right, which keeps the read order uri, title,
				// description, type.
				AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
				item.artist = in.readString();
				item.album = in.readString();
				item.year = in.readString();
				return item;
			}

		@Override
		public AudioItem[] newArray(int size)
			{
				return new AudioItem[size];
			}
		};
	}
