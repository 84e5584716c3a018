/*
 * Fetches and parses a stream server's status page in the background. doInBackground keeps the
 * stream uri's scheme, host and port, requests /7.html, and reads at most MAX_PAGE_BYTES; parse
 * then splits the page body into six integers and a title. Failures are not thrown: each failing
 * path stores an ERROR_ code in errorCode and returns null. onPostExecute then calls one listener
 * method, either with the result or with the stored uri and code.
 */
package fr.norvivan.duaalmoslim1;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the 7.html page at its server's root:
 * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE" in the page's body.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, LoadResult>
	{
	/** The server answered, but not with a status page. */
	public static final int ERROR_NOT_A_STATUS_PAGE = -1;
	/** No answer: a bad uri, or the network failed. */
	public static final int ERROR_NETWORK = -2;
	/** A status page whose fields don't parse. */
	public static final int ERROR_BAD_STATUS = -3;

	public interface Listener
		{
		void onMetadataReady(LoadResult result);

		/** The status could not be read: code is one of the ERROR_ constants. */
		void onMetadataError(String uri, int code);
		}

	/**
	 * Case-insensitive, and the dot also matches newlines, so a multi-line body matches; the lazy
	 * group stops at the first closing tag.
	 */
	private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");
	private static final int MAX_PAGE_BYTES = 16384;

	private final Listener listener;
	private String uri;
	/**
	 * Set on every path that returns null, before onPostExecute reads it.
	 */
	private int errorCode;

	public ShoutcastMetadataTask(Listener listener)
		{
			this.listener = listener;
		}

	@Override
	protected LoadResult doInBackground(String... uris)
		{
			uri = uris[0];
			String page;
			try
				{
					URL stream = new URL(uri);
					HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setRequestProperty("User-Agent", "Mozilla/5.0");
					try
						{
							// Any answer other than 200 counts as not a status page.
							if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
								{
									errorCode = ERROR_NOT_A_STATUS_PAGE;
									return null;
								}
							try (InputStream in = connection.getInputStream())
								{
									byte[] bytes = new byte[MAX_PAGE_BYTES];
									int length = 0;
									// Fills the buffer until the stream ends or 16384 bytes have
									// been read. A longer page is cut off, which can drop the
									// closing body tag and lead parse to report
									// ERROR_NOT_A_STATUS_PAGE.
									for (int n; length < bytes.length && (n = in.read(bytes, length, bytes.length - length)) > 0;)
										length += n;
									// ISO-8859-1 maps each byte to one char, so decoding never
									// fails on any byte.
									page = new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
								}
						}
					finally
						{
							// Runs on both the non-200 return and the read path.
							connection.disconnect();
						}
				}
			catch (IOException | RuntimeException e)
				{
					errorCode = ERROR_NETWORK;
					return null;
				}
			return parse(page);
		}

	private LoadResult parse(String page)
		{
			Matcher body = BODY.matcher(page);
			if (!body.find())
				{
					errorCode = ERROR_NOT_A_STATUS_PAGE;
					return null;
				}
			// The limit of 7 keeps commas inside the song title, so "1,1,5,32,1,128,A, B" gives
			// the title "A, B".
			String[] fields = body.group(1).split(",", 7);
			try
				{
					// Too few fields take the same path as an unparsable number, so both report
					// ERROR_BAD_STATUS.
					if (fields.length < 7)
						throw new NumberFormatException(body.group(1));
					int[] numbers = new int[6];
					for (int i = 0; i < 6; i++)
						numbers[i] = Integer.parseInt(fields[i].trim());
					return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], decode(fields[6].trim()));
				}
			catch (NumberFormatException e)
				{
					errorCode = ERROR_BAD_STATUS;
					return null;
				}
		}

	private static String decode(String text)
		{
			// Numeric entities are decoded first, then named ones, with &amp; last, so "&amp;lt;"
			// ends as "&lt;" rather than "<". A number too large for int throws
			// NumberFormatException, which parse reports as ERROR_BAD_STATUS.
			Matcher entity = Pattern.compile("&#(\\d+);").matcher(text);
			StringBuffer decoded = new StringBuffer();
			while (entity.find())
				entity.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(entity.group(1)))));
			entity.appendTail(decoded);
			return decoded.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		}

	@Override
	protected void onPostExecute(LoadResult result)
		{
			if (result != null)
				listener.onMetadataReady(result);
			else
				listener.onMetadataError(uri, errorCode);
		}
	}
