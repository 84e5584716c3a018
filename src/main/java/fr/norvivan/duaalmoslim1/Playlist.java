/*
 * Holds a fixed list of tracks, a mutable current index and the play modes, and moves that index
 * through next() and previous() in list order or in an order made by shuffle(). Three nested
 * classes create and store instances. PlaylistBuilder takes resource arrays as they are, and
 * PlaylistExpander also downloads each RSS feed entry and splices in its enclosures.
 * PlaylistLoader writes a playlist to a JSON file and reads it back in two calls, readHeader then
 * readPlaylist. next, previous and shuffle are synchronized on the playlist, and writePlaylist
 * takes the same lock while it copies the fields.
 */
package fr.norvivan.duaalmoslim1;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, and the shuffle and repeat modes that next()
 * and previous() follow. Its id is the path it was built from, the same on every build route.
 */
public class Playlist
	{
	public enum ShuffleMode
		{
			SEQUENTIAL, SHUFFLE
		}

	public enum RepeatMode
		{
			OFF, ONE_TRACK, ALL_TRACKS
		}

	/** Why the current index moves: a user's request, or the end of the current track. */
	public enum AdvanceReason
		{
			MANUAL, COMPLETED
		}

	public enum PlaylistSource
		{
			/**
			 * Set on every playlist built by PlaylistExpander or read by PlaylistLoader.
			 */
			AUTOMATIC
		}

	public final String id;
	/** The assets' folder: the id's parent path. */
	public final String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public String language;
	public String category;
	public String trackType;
	/** When the tracks were built or expanded, in milliseconds. */
	public long timestamp;
	/**
	 * Volatile because other threads read these modes without holding the playlist's lock.
	 */
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track, and isValidIndex rejects it.
	 */
	private volatile int currentIndex = -1;
	/** The shuffled play order: item indices, walked by next() and previous() while shuffling. */
	private int[] order;

	Playlist(String id, List<AudioItem> items)
		{
			this.id = id;
			// The list is copied, so later changes to the caller's list do not reach the playlist,
			// and the copy is wrapped so that tracks cannot be added or removed.
			this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
			int slash = id.lastIndexOf('/');
			// Example: the id "a/b/c.json" gives the folder "a/b". An id with no slash, or whose
			// only slash is its first character, gives "".
			folder = slash > 0 ? id.substring(0, slash) : "";
		}

	/** A playlist is expandable when one of its entries is a feed, whose tracks are fetched later. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
		{
			// Only the types array is consulted, and the first FEED entry answers true.
			for (String type : context.getResources().getStringArray(typesResId))
				if (AudioItem.Type.parse(type) == AudioItem.Type.FEED)
					return true;
			return false;
		}

	/** Playlists hold no state shared between instances, so there is nothing to clear before a comparison. */
	public static void resetSharedState()
		{
		}

	public int size()
		{
			return items.size();
		}

	public AudioItem getItem(int index)
		{
			// An out-of-range index gives null instead of throwing, so getItemUri and
			// getCurrentItem return null before any track is chosen.
			return isValidIndex(index) ? items.get(index) : null;
		}

	public String getItemUri(int index)
		{
			AudioItem item = getItem(index);
			return item != null ? item.uri : null;
		}

	public int getCurrentIndex()
		{
			return currentIndex;
		}

	public void setCurrentIndex(int index)
		{
			currentIndex = index;
		}

	public AudioItem getCurrentItem()
		{
			return getItem(currentIndex);
		}

	public boolean isValidIndex(int index)
		{
			return index >= 0 && index < items.size();
		}

	public boolean isCurrentIndex(int index)
		{
			// The unset index -1 never counts, even when -1 is passed.
			return index == currentIndex && isValidIndex(index);
		}

	public int indexOf(AudioItem item)
		{
			return items.indexOf(item);
		}

	public int indexOfUri(String uri)
		{
			// Returns the first track whose uri is exactly equal, or -1.
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).uri.equals(uri))
					return i;
			return -1;
		}

	/** The same playlist, built by any route: same id. */
	public boolean isSameAs(Playlist other)
		{
			return other != null && id.equals(other.id);
		}

	public boolean isIdenticalTo(Playlist other)
		{
			// Identity only: two loads of the same file are the same playlist by isSameAs but are
			// not identical.
			return this == other;
		}

	public synchronized boolean hasSameOrder(Playlist other)
		{
			// Two playlists that were never shuffled both hold null orders and count as having the
			// same order. Only this playlist's lock is held.
			return other == this || (other != null && Arrays.equals(order, other.order));
		}

	/** Makes a new random play order that starts with the current track; the items keep their indices. */
	public synchronized void shuffle()
		{
			// Example: with 4 items and current index 2, rest is {0,1,3} in random order, say
			// {3,0,1}, and putting 2 first gives {2,3,0,1}. With no valid current index, every
			// item is shuffled.
			List<Integer> rest = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
				if (i != currentIndex)
					rest.add(i);
			Collections.shuffle(rest);
			if (isValidIndex(currentIndex))
				rest.add(0, currentIndex);
			order = new int[rest.size()];
			for (int i = 0; i < order.length; i++)
				order[i] = rest.get(i);
		}

	/**
	 * Moves the current index to the next track of the play order. At the end it wraps when a
	 * repeat mode is on; a track that ends under ONE_TRACK is played again.
	 * @return false when there is no next track
	 */
	public synchronized boolean next(AdvanceReason reason)
		{
			if (items.isEmpty())
				return false;
			// Under ONE_TRACK a completed track keeps its index and returns true, so the caller
			// plays it again; a MANUAL skip still moves on.
			if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
				return true;
			return moveBy(1);
		}

	/** Moves the current index to the previous track of the play order, wrapping when a repeat mode is on. */
	public synchronized boolean previous()
		{
			return !items.isEmpty() && moveBy(-1);
		}

	private boolean moveBy(int step)
		{
			// The shuffled order is used only when its length matches the item count. Otherwise,
			// for example when shuffle() was never called, list order applies even in SHUFFLE
			// mode.
			int[] playOrder = shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size() ? order : null;
			int position = -1;
			// Finds where the current index sits in the play order. With no valid current index
			// the loop does not run.
			for (int i = 0; i < items.size() && isValidIndex(currentIndex); i++)
				if ((playOrder != null ? playOrder[i] : i) == currentIndex)
					position = i;
			if (position == -1)
				position = 0;
			else
				{
					position += step;
					if (position < 0 || position >= items.size())
						{
							if (repeatMode == RepeatMode.OFF)
								return false;
							// Example: with 5 items, previous() from position 0 gives -1, and (-1
							// + 5) % 5 = 4, the last track; next() from position 4 gives 5 % 5 =
							// 0. ONE_TRACK wraps like ALL_TRACKS here.
							position = (position + items.size()) % items.size();
						}
				}
			currentIndex = playOrder != null ? playOrder[position] : position;
			return true;
		}

	/**
	 * The arrays are parallel; the other three must be at least as long as files, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	static List<AudioItem> tracksOf(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < files.length; i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
			return tracks;
		}

	/** Builds a screen's playlist at once from its four parallel resource arrays. */
	public static class PlaylistBuilder
		{
		public String path;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context)
			{
			}

		/**
		 * Each call appends its tracks after those of earlier calls.
		 */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
			{
				Resources res = context.getResources();
				tracks.addAll(tracksOf(res.getStringArray(filesResId), res.getStringArray(titlesResId),
						res.getStringArray(descriptionsResId), res.getStringArray(typesResId)));
				return this;
			}

		public Playlist build()
			{
				// path becomes the id and must be non-null, since the constructor searches it for
				// a slash.
				Playlist playlist = new Playlist(path, tracks);
				playlist.ownerClassName = ownerClassName;
				playlist.source = source;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				// The title and the other descriptive fields stay null on a built playlist.
				playlist.timestamp = System.currentTimeMillis();
				return playlist;
			}
		}

	/**
	 * Builds a playlist from the resource arrays, turning each feed entry into the tracks the feed
	 * lists. Runs on a worker thread and can be cancelled from another.
	 */
	public static class PlaylistExpander
		{
		public final String id;
		public String ownerClassName;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public String language;
		public String category;
		public String trackType;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile because cancel() and the state getters may run on a thread
		 * other than the one running expand().
		 */
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile boolean pending = true;
		private volatile boolean running;

		public PlaylistExpander(String id, String title)
			{
				this.id = id;
				this.title = title;
			}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
			{
				// pending clears as soon as expansion starts. running stays true only until expand
				// returns, whether it finished, was cancelled or failed.
				pending = false;
				running = true;
				try
					{
						for (AudioItem entry : tracksOf(files, titles, descriptions, types))
							{
								// Cancellation is checked between entries here and between parser
								// events in readFeed; build returns null afterwards regardless of
								// what was collected.
								if (cancelled)
									break;
								// A feed entry is replaced by its enclosures in feed order; a feed
								// with none adds nothing.
								if (entry.type == AudioItem.Type.FEED)
									tracks.addAll(readFeed(entry.uri));
								else
									tracks.add(entry);
							}
					}
				catch (IOException | XmlPullParserException e)
					{
						// One failing feed fails the whole expansion. Runtime exceptions are not
						// caught and propagate after running is cleared.
						failed = true;
					}
				finally
					{
						running = false;
					}
				return this;
			}

		/** The expanded playlist, or null when the expansion was cancelled or failed. */
		public Playlist build()
			{
				// Called before expand, this gives an empty playlist, since neither flag is set.
				if (cancelled || failed)
					return null;
				Playlist playlist = new Playlist(id, tracks);
				playlist.ownerClassName = ownerClassName;
				playlist.title = title;
				playlist.author = author;
				playlist.description = description;
				playlist.imageUrl = imageUrl;
				playlist.link = link;
				playlist.language = language;
				playlist.category = category;
				playlist.trackType = trackType;
				playlist.source = PlaylistSource.AUTOMATIC;
				playlist.timestamp = System.currentTimeMillis();
				return playlist;
			}

		public void cancel()
			{
				cancelled = true;
			}

		public boolean isCancelled()
			{
				return cancelled;
			}

		public boolean isPending()
			{
				return pending;
			}

		public boolean isRunning()
			{
				return running;
			}

		/** Reads an RSS feed: its channel fills what the expander lacks, each enclosure becomes a track. */
		private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException
			{
				List<AudioItem> feedTracks = new ArrayList<AudioItem>();
				// Each feed gets its own connection with 10-second timeouts. An error status makes
				// getInputStream throw, which fails the expansion.
				HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try (InputStream in = connection.getInputStream())
					{
						XmlPullParser parser = Xml.newPullParser();
						// A null encoding lets the parser work it out from the document.
						parser.setInput(in, null);
						String itemTitle = null, itemDescription = null, enclosure = null, text = "";
						boolean inItem = false, inImage = false;
						for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
							{
								String tag = parser.getName();
								if (event == XmlPullParser.START_TAG)
									{
										// Text is reset at each start tag and gathered across text
										// events, so an end tag sees the text gathered since the
										// most recent start tag.
										text = "";
										if ("item".equals(tag))
											{
												inItem = true;
												// Starting an item clears the previous item's
												// fields, so one item's title never carries into the
												// next.
												itemTitle = itemDescription = enclosure = null;
											}
										else if ("image".equals(tag))
											inImage = true;
										else if ("enclosure".equals(tag))
											enclosure = parser.getAttributeValue(null, "url");
									}
								else if (event == XmlPullParser.TEXT)
									text += parser.getText();
								else if (event == XmlPullParser.END_TAG)
									{
										text = text.trim();
										if ("item".equals(tag))
											{
												inItem = false;
												// An item without an enclosure is skipped. A missing
												// title falls back to the enclosure's url, and a
												// missing description to "".
												if (enclosure != null)
													feedTracks.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : enclosure,
															itemDescription != null ? itemDescription : "", AudioItem.Type.REMOTE));
											}
										else if ("image".equals(tag))
											inImage = false;
										else if (inItem && "title".equals(tag))
											itemTitle = text;
										else if (inItem && "description".equals(tag))
											itemDescription = text;
										else if (inImage && "url".equals(tag) && imageUrl == null)
											imageUrl = text;
										else if (!inItem && !inImage)
											{
												// Channel fields also fill only while still null.
												// Because title is given at construction, a non-null
												// title is never replaced by a feed's.
												if ("title".equals(tag) && title == null)
													title = text;
												else if ("author".equals(tag) && author == null)
													author = text;
												else if ("description".equals(tag) && description == null)
													description = text;
												else if ("link".equals(tag) && link == null)
													link = text;
												else if ("language".equals(tag) && language == null)
													language = text;
												else if ("category".equals(tag) && category == null)
													category = text;
											}
									}
							}
					}
				finally
					{
						connection.disconnect();
					}
				return feedTracks;
			}
		}

	/** Reads and writes a playlist file in the app's files folder. */
	public static class PlaylistLoader
		{
		public enum LoaderState
			{
				IDLE, READING, WRITING, DONE, FAILED, CANCELLED
			}

		/**
		 * Volatile so that a CANCELLED set on another thread is seen by readPlaylist's loop.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file's playlist was built or expanded. */
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Holds the parsed file between readHeader and readPlaylist; calling readPlaylist first
		 * throws a NullPointerException.
		 */
		private JSONObject contents;

		public PlaylistLoader()
			{
				this(null);
			}

		public PlaylistLoader(Playlist playlist)
			{
				this.playlist = playlist;
			}

		public boolean isCancelled()
			{
				return state == LoaderState.CANCELLED;
			}

		public boolean hasFailed()
			{
				return state == LoaderState.FAILED;
			}

		public boolean isReading()
			{
				return state == LoaderState.READING;
			}

		public boolean isWriting()
			{
				return state == LoaderState.WRITING;
			}

		/** Opens the file and reads its timestamp; a missing file throws FileNotFoundException. */
		public void readHeader(Context context, String fileName) throws IOException
			{
				state = LoaderState.READING;
				// The whole file is read into memory. A missing or unreadable file throws with the
				// state left at READING; only malformed JSON or a missing timestamp sets FAILED.
				try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName)))
					{
						contents = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
						timestamp = contents.getLong("timestamp");
					}
				catch (JSONException e)
					{
						state = LoaderState.FAILED;
						throw new IOException("Not a playlist file: " + fileName, e);
					}
			}

		/** Builds the playlist from the file opened by readHeader. */
		public Playlist readPlaylist(Context context) throws IOException
			{
				try
					{
						JSONArray tracks = contents.getJSONArray("tracks");
						List<AudioItem> items = new ArrayList<AudioItem>();
						// A cancel ends the loop early. The playlist is still returned with only
						// the tracks read so far, and the state stays CANCELLED instead of DONE.
						for (int i = 0; i < tracks.length() && !isCancelled(); i++)
							{
								JSONObject track = tracks.getJSONObject(i);
								AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
										track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
								items.add(item);
							}
						Playlist p = new Playlist(contents.getString("id"), items);
						// A field that was null when written has no key in the file, because the
						// org.json put method removes a key given a null value; optString then
						// restores it as null.
						p.ownerClassName = contents.optString("ownerClassName", null);
						p.title = contents.optString("title", null);
						p.author = contents.optString("author", null);
						p.description = contents.optString("description", null);
						p.imageUrl = contents.optString("imageUrl", null);
						p.link = contents.optString("link", null);
						p.language = contents.optString("language", null);
						p.category = contents.optString("category", null);
						p.trackType = contents.optString("trackType", null);
						p.source = PlaylistSource.AUTOMATIC;
						p.timestamp = timestamp;
						// The index is restored without a range check, so -1 comes back as no
						// current track.
						p.setCurrentIndex(contents.getInt("currentIndex"));
						p.repeatMode = RepeatMode.valueOf(contents.getString("repeatMode"));
						// The shuffled order is not stored, so a restored SHUFFLE playlist follows
						// list order until shuffle() is called again.
						p.shuffleMode = ShuffleMode.valueOf(contents.getString("shuffleMode"));
						if (!isCancelled())
							state = LoaderState.DONE;
						return p;
					}
				catch (JSONException | IllegalArgumentException e)
					{
						state = LoaderState.FAILED;
						throw new IOException("Bad playlist file", e);
					}
			}

		/** Writes the playlist given at construction, replacing the file whole. */
		public void writePlaylist(Context context, String fileName) throws IOException
			{
				state = LoaderState.WRITING;
				// AtomicFile writes a new copy and replaces the old file only in finishWrite, so a
				// failed write leaves the previous file whole.
				AtomicFile file = new AtomicFile(new File(context.getFilesDir(), fileName));
				FileOutputStream out = file.startWrite();
				try
					{
						JSONObject json = new JSONObject();
						// Holding the playlist's lock keeps next(), previous() and shuffle() from
						// moving the index while the fields are copied.
						synchronized (playlist)
							{
								json.put("id", playlist.id);
								json.put("ownerClassName", playlist.ownerClassName);
								json.put("title", playlist.title);
								json.put("author", playlist.author);
								json.put("description", playlist.description);
								json.put("imageUrl", playlist.imageUrl);
								json.put("link", playlist.link);
								json.put("language", playlist.language);
								json.put("category", playlist.category);
								json.put("trackType", playlist.trackType);
								json.put("timestamp", playlist.timestamp);
								json.put("currentIndex", playlist.getCurrentIndex());
								json.put("repeatMode", playlist.repeatMode.name());
								json.put("shuffleMode", playlist.shuffleMode.name());
								JSONArray tracks = new JSONArray();
								for (AudioItem item : playlist.items)
									tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
											.put("description", item.description).put("type", item.type.name()));
								json.put("tracks", tracks);
							}
						out.write(json.toString().getBytes(StandardCharsets.UTF_8));
						file.finishWrite(out);
						state = LoaderState.DONE;
					}
				catch (JSONException | IOException e)
					{
						file.failWrite(out);
						state = LoaderState.FAILED;
						// A JSONException is wrapped so callers only ever see IOException.
						throw e instanceof IOException ? (IOException)e : new IOException(e);
					}
			}

		static byte[] readAll(InputStream in) throws IOException
			{
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads until end of stream.
				for (int n; (n = in.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
				return bytes.toByteArray();
			}
		}
	}
