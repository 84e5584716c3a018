/*
 * Plays the remote hosts of the app's items on the loopback address only: a folder of mp3 files
 * stands for the audio, the live stream and the podcast feed, and the status page reports this
 * server's own counters instead of a real broadcast.
 */
package fr.norvivan.duaalmoslim1.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the servers the app's remote items live on, on 127.0.0.1: it serves audio files
 * by path (/audio/NAME), a live stream (/live) that keeps sending audio while a client listens,
 * the stream's SHOUTcast-style status page (/7.html) built from its own state, and an RSS feed
 * (/feed.xml) with an item per served file. Any other path answers 404 with an HTML page.
 * Port: system property stub.port (default 8765); files: stub.media (default stubs/media).
 */
public final class MediaServer
	{
	public static final int DEFAULT_PORT = 8765;
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 16;

	private final File media;
	private final HttpServer server;
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	private final Set<String> uniqueListeners = new HashSet<String>();

	public MediaServer(int port, File media) throws IOException
		{
			this.media = media;
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setExecutor(Executors.newCachedThreadPool(runnable ->
				{
					Thread thread = new Thread(runnable, "MediaServer");
					thread.setDaemon(true);
					return thread;
				}));
			server.createContext("/", this::handle);
		}

	/** Starts the server on the port and folder the system properties name. */
	public static MediaServer start() throws IOException
		{
			MediaServer server = new MediaServer(Integer.getInteger("stub.port", DEFAULT_PORT),
					new File(System.getProperty("stub.media", "stubs/media")));
			server.server.start();
			return server;
		}

	public void stop()
		{
			server.stop(0);
		}

	public String baseUrl()
		{
			return "http://127.0.0.1:" + server.getAddress().getPort();
		}

	private File[] files()
		{
			File[] files = media.listFiles((dir, name) -> name.endsWith(".mp3"));
			if (files == null)
				return new File[0];
			Arrays.sort(files);
			return files;
		}

	private void handle(HttpExchange exchange) throws IOException
		{
			try
				{
					String path = exchange.getRequestURI().getPath();
					File file = path.startsWith("/audio/") ? new File(media, path.substring(7)) : null;
					if (file != null && file.isFile() && file.getParentFile().equals(media))
						send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
					else if (path.equals("/live") && files().length > 0)
						stream(exchange);
					else if (path.equals("/7.html"))
						send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
					else if (path.equals("/feed.xml"))
						send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
					else
						send(exchange, 404, "text/html", "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>"
								.getBytes(StandardCharsets.UTF_8));
				}
			finally
				{
					exchange.close();
				}
		}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
		{
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
		}

	/** Sends the first file again and again until the client goes away. */
	private void stream(HttpExchange exchange) throws IOException
		{
			byte[] audio = Files.readAllBytes(files()[0].toPath());
			synchronized (uniqueListeners)
				{
					uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRequestHeaders().getFirst("User-Agent"));
				}
			// MAX_LISTENERS is only reported on the status page and never enforced, so any number
			// of clients are streamed to, unlike a SHOUTcast server, which refuses listeners once
			// it is full.
			peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The stream is answered as plain HTTP 200 with no icy- headers, and a request for
			// in-stream metadata is ignored, so no title metadata is ever sent, unlike a SHOUTcast
			// server.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
				{
					while (true)
						{
							out.write(audio);
							out.flush();
							Thread.sleep(audio.length * 8L / BITRATE);
						}
				}
			catch (IOException | InterruptedException e)
				{
					// the listener left
				}
			finally
				{
					listeners.decrementAndGet();
				}
		}

	/** CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE in the body of an HTML page. */
	String statusPage()
		{
			File[] files = files();
			String title = files.length > 0 ? files[0].getName() : "";
			int unique;
			synchronized (uniqueListeners)
				{
					unique = uniqueListeners.size();
				}
			return "<html><body>" + listeners.get() + "," + (files.length > 0 ? 1 : 0) + "," + peakListeners.get() + ","
					+ MAX_LISTENERS + "," + unique + "," + BITRATE + "," + title.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>";
		}

	private String feed()
		{
			StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
					.append("<title>Stand-in feed</title><author>Stand-in server</author>")
					.append("<image><url>").append(baseUrl()).append("/image.png</url></image>")
					.append("<description>Every file this server serves</description><link>").append(baseUrl()).append("/</link>");
			for (File file : files())
				{
					String name = file.getName();
					rss.append("<item><title>").append(name.substring(0, name.length() - 4)).append("</title>")
							.append("<description>").append(file.length()).append(" bytes of audio</description>")
							.append("<enclosure url=\"").append(baseUrl()).append("/audio/").append(name)
							.append("\" length=\"").append(file.length()).append("\" type=\"audio/mpeg\"/></item>");
				}
			return rss.append("</channel></rss>\n").toString();
		}

	public static void main(String[] args) throws IOException
		{
			MediaServer server = start();
			System.out.println("Serving " + server.media + " at " + server.baseUrl() + " (Ctrl-C stops)");
		}
	}
