package fr.norvivan.duaalmoslim1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a cache item per source uri. Used from the main thread and workers,
 * so every access is synchronized; readers get copies of the items.
 */
public class AudioCacheMap
	{
	public interface DeleteListener
		{
		void onDeleteResult(String key, String path, boolean success);
		}

	/** A map that holds nothing and takes nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null)
		{
		// Hands out a fresh item each time and stores nothing, so writes through setStatus and the
		// like are dropped, and getItem always returns an empty item.
		@Override
		synchronized CacheItem item(String key)
			{
				return new CacheItem();
			}
		};

	/**
	 * Every index file must begin with this value, and read() rejects any file that doesn't.
	 * Changing it makes existing index files unreadable.
	 */
	private static final int FORMAT = 0x41434D31;

	/** The folder of the cached files, set by AudioCacheService; null until then. */
	static volatile String directory;

	public volatile CacheBindingTask.StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener)
		{
			this.deleteListener = deleteListener;
		}

	/** The entry of key, made when absent. */
	synchronized CacheItem item(String key)
		{
			// Returns the live entry, not a copy. Callers change it in place.
			CacheItem item = items.get(key);
			if (item == null)
				items.put(key, item = new CacheItem());
			return item;
		}

	public synchronized boolean hasItem(String key)
		{
			return items.containsKey(key);
		}

	public synchronized CacheItem getItem(String key)
		{
			CacheItem item = items.get(key);
			// Returns a copy, so callers can't change the stored entry. An absent key gives an
			// empty item, never null.
			return item != null ? item.copy() : CacheItem.empty();
		}

	public CacheItem.CacheState getStatus(String key)
		{
			return getItem(key).state;
		}

	public void setStatus(String key, CacheItem.CacheState status)
		{
			// The listener is read once into a local, so one cleared by another thread between the
			// check and the call is not dereferenced.
			item(key).state = status;
			CacheBindingTask.StatusListener listener = statusListener;
			if (listener != null)
				listener.setItemStatus(key, status);
		}

	public void setFlag(String key, boolean held)
		{
			CacheItem item = item(key);
			// The listener hears only of a real change of the flag.
			if (item.inInternalStorage != held)
				{
					item.inInternalStorage = held;
					CacheBindingTask.StatusListener listener = statusListener;
					if (listener != null)
						listener.setItemStatus(key, item.state);
				}
		}

	public synchronized void setProgress(String key, int progress)
		{
			item(key).progress = progress;
		}

	public synchronized void setPath(String key, String path)
		{
			item(key).fileName = path;
		}

	public synchronized boolean isCached(String key)
		{
			CacheItem item = items.get(key);
			return item != null && item.inInternalStorage;
		}

	/** The file of a key, or a file name resolved in the cache folder; never null. */
	public synchronized String getPath(String keyOrFileName)
		{
			CacheItem item = items.get(keyOrFileName);
			String path = item != null ? item.fileName : keyOrFileName;
			if (path == null || path.isEmpty())
				return "";
			// Relative names resolve against the cache folder. Until the folder is set they come
			// back as given. Example: folder /data/c with name a.mp3 gives /data/c/a.mp3.
			return new File(path).isAbsolute() || directory == null ? path : new File(directory, path).getPath();
		}

	public String getDirectory()
		{
			return directory;
		}

	/** A path in the cache folder that no file has yet, named after the key's last segment. */
	public synchronized String generateFileName(String key)
		{
			// Example: a key ending in "b c.mp3" gives b_c.mp3. A key ending in / gives the key's
			// hash in hex plus .mp3.
			String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
			if (name.isEmpty())
				name = Integer.toHexString(key.hashCode()) + ".mp3";
			int dot = name.lastIndexOf('.');
			// A leading dot counts as no extension: ".mp3" keeps the whole name as base and an
			// empty extension.
			String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
			File file = new File(directory, name);
			// Adds _1, _2 and so on before the extension until no file on disk and no other item
			// uses the name. Example: b_c.mp3, then b_c_1.mp3.
			for (int i = 1; file.exists() || isNamed(file.getPath()); i++)
				file = new File(directory, base + "_" + i + extension);
			return file.getPath();
		}

	private boolean isNamed(String path)
		{
			// Runs under the map's lock, taken by generateFileName.
			for (CacheItem item : items.values())
				if (path.equals(item.fileName))
					return true;
			return false;
		}

	/** Takes the other map's entries over this one's: its states, and its files where it has them. */
	public void mergeFrom(AudioCacheMap other)
		{
			Map<String, CacheItem> others;
			// The other map is copied under its own lock, and that lock is released before this
			// one is taken, so two maps merging into each other never hold both locks.
			synchronized (other)
				{
					others = new LinkedHashMap<String, CacheItem>(other.items);
				}
			synchronized (this)
				{
					for (Map.Entry<String, CacheItem> entry : others.entrySet())
						{
							CacheItem theirs = entry.getValue(), mine = item(entry.getKey());
							// NONE, an empty file name and progress 0 count as unset, and never
							// overwrite this map's values.
							if (theirs.state != CacheItem.CacheState.NONE)
								mine.state = theirs.state;
							if (theirs.fileName != null && !theirs.fileName.isEmpty())
								{
									// The storage flag is taken only along with a file name, so
									// the two stay paired.
									mine.fileName = theirs.fileName;
									mine.inInternalStorage = theirs.inInternalStorage;
								}
							if (theirs.progress != 0)
								mine.progress = theirs.progress;
						}
				}
		}

	/** Writes the index: per item its key, state, file name, flag and position. */
	synchronized void write(DataOutputStream out) throws IOException
		{
			// Layout: format int, item count, then per item the key, the state name and the file
			// name as UTF, a boolean and an int progress. read() must follow the same order.
			out.writeInt(FORMAT);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.state.name());
					// writeUTF takes no null, so null is written as empty and reads back as empty.
					out.writeUTF(item.fileName != null ? item.fileName : "");
					out.writeBoolean(item.inInternalStorage);
					out.writeInt(item.progress);
				}
		}

	/** Reads an index written by write(); a download cut off by the last run is queued again. */
	synchronized void read(DataInputStream in) throws IOException
		{
			if (in.readInt() != FORMAT)
				throw new IOException("Not an audio cache index");
			// Entries are merged into the current items rather than replacing them. A zero or
			// negative count reads no items.
			for (int count = in.readInt(); count > 0; count--)
				{
					CacheItem item = item(in.readUTF());
					// An unknown state name throws IllegalArgumentException, not IOException.
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
					if (item.state == CacheItem.CacheState.DOWNLOADING)
						item.state = CacheItem.CacheState.QUEUED;
					item.fileName = in.readUTF();
					item.inInternalStorage = in.readBoolean();
					item.progress = in.readInt();
				}
		}
	}
