/*
 * Queues each start intent as a download job on one worker thread, so downloads run one after
 * another in arrival order, while a CANCEL intent is handled at once by recording a cancel time
 * for its uri. Each job checks that record before connecting and after every chunk it reads,
 * streams the body into a ".part" file beside the target, and renames it into place only once the
 * whole body has been read. Each outcome goes out as a local broadcast carrying all of the
 * request's extras, so a listener can match a reply to its request. A shared count of pending jobs
 * lets the job that empties the queue stop the service.
 */
package fr.norvivan.duaalmoslim1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP one at a time, writing each to its TO_PATH, and reports each step by
 * a local broadcast that echoes the request's extras. A CANCEL stops the requests for its uri
 * that were made before it.
 */
public class FileDownloader extends Service
	{
	/**
	 * Every action, broadcast and extra name is built on this prefix, so senders and receivers
	 * must use the same full strings.
	 */
	private static final String PREFIX = "fr.norvivan.duaalmoslim1.";
	private static final String FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String TIMESTAMP = PREFIX + "extra.TIMESTAMP";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * With a single thread, a long download delays every request queued after it.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Jobs submitted but not yet finished; it reaches zero only when the queue is empty.
	 */
	private final AtomicInteger queued = new AtomicInteger();
	/** Per uri, the time of its latest cancel. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	@Override
	public IBinder onBind(Intent intent)
		{
			return null;
		}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
		{
			// A null intent carries no request, so nothing is queued.
			if (intent == null)
				return START_NOT_STICKY;
			// The cancel is recorded on the calling thread instead of being queued, so it takes
			// effect even while the worker is busy with that uri. Without a TIMESTAMP the current
			// time is used, which covers every request for the uri made so far. A later cancel
			// replaces the earlier time.
			if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
				cancelTimes.put(intent.getStringExtra(FROM_URI), intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
			else
				{
					// The count is raised before the job is submitted, so a job that finishes in
					// the meantime cannot see zero while this one is still to run.
					queued.incrementAndGet();
					worker.execute(new Runnable()
						{
						@Override
						public void run()
							{
								download(intent);
								// Only the job that brings the count to zero asks to stop, and
								// stopSelf(startId) does nothing if a newer start command has
								// arrived since then.
								if (queued.decrementAndGet() == 0)
									stopSelf(startId);
							}
						});
				}
			return START_NOT_STICKY;
		}

	@Override
	public void onDestroy()
		{
			// Jobs still waiting are dropped and send no broadcast; the running one is
			// interrupted.
			worker.shutdownNow();
			super.onDestroy();
		}

	private boolean isCancelled(Intent request)
		{
			Long cancelTime = cancelTimes.get(request.getStringExtra(FROM_URI));
			// A request with no TIMESTAMP reads 0, so any recorded cancel for its uri covers it.
			// Example: a cancel at 1000 stops requests stamped 999 or 1000 but not one stamped
			// 1001.
			return cancelTime != null && request.getLongExtra(TIMESTAMP, 0) <= cancelTime;
		}

	private void download(Intent request)
		{
			// This check runs before connecting, so a request cancelled while it waited in the
			// queue sends only CANCELLED.
			if (isCancelled(request))
				{
					reply(request, "CANCELLED");
					return;
				}
			File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
			// Writing to a sibling ".part" file keeps the target from ever holding a partial body.
			File part = new File(target.getPath() + ".part");
			HttpURLConnection connection = null;
			try
				{
					// Without OVERWRITE, an existing target ends in an ERROR broadcast instead of
					// a new download.
					if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
						throw new IOException(target + " exists");
					connection = (HttpURLConnection)new URL(request.getStringExtra(FROM_URI)).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
					if (accept != null)
						connection.setRequestProperty("Accept", accept);
					int code = connection.getResponseCode();
					// Any status outside 200–299 becomes an ERROR; for example, 404 / 100 is 4.
					if (code / 100 != 2)
						throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
					String type = connection.getContentType();
					List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
					// Only the media type before any parameters is compared, so "audio/mpeg;
					// charset=x" matches the entry "audio/mpeg". The comparison is case-sensitive.
					if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
						throw new IOException("Unacceptable content type " + type);
					// An unknown length (-1) is reported as TOTAL_BYTES 0.
					long total = Math.max(connection.getContentLengthLong(), 0);
					// DOWNLOADING is sent only after the status and type checks pass.
					reply(request, "DOWNLOADING");
					long done = 0, lastProgress = 0;
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
						{
							byte[] buffer = new byte[16384];
							for (int n; (n = in.read(buffer)) > 0;)
								{
									if (isCancelled(request))
										{
											// The stream is closed before the delete so no open
											// stream is left writing to the removed file.
											out.close();
											part.delete();
											reply(request, "CANCELLED");
											return;
										}
									out.write(buffer, 0, n);
									done += n;
									long now = System.currentTimeMillis();
									// lastProgress starts at 0, so the first chunk always sends
									// PROGRESS. Later chunks send it at most once every 500 ms,
									// and DOWNLOADED follows the last chunk instead of a final
									// PROGRESS.
									if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
										{
											lastProgress = now;
											send(new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS").putExtras(request)
													.putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
										}
								}
						}
					if (!part.renameTo(target))
						throw new IOException("Unable to write " + target);
					reply(request, "DOWNLOADED");
				}
			catch (IOException | RuntimeException e)
				{
					// Any failure removes the partial file before ERROR is sent.
					part.delete();
					// String.valueOf turns a null message into the text "null".
					send(new Intent(PREFIX + "FileDownloader.broadcast.ERROR").putExtras(request)
							.putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
				}
			finally
				{
					// This runs on every path, including the cancel return from inside the loop.
					if (connection != null)
						connection.disconnect();
				}
		}

	private void reply(Intent request, String result)
		{
			send(new Intent(PREFIX + "FileDownloader.broadcast." + result).putExtras(request));
		}

	private void send(Intent intent)
		{
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
		}
	}
