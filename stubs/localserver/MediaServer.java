/*
 * Stand-in for the servers the app reaches over the network, for runs and tests only: a plain HTTP
 * server on 127.0.0.1 that serves audio files and a SHOUTcast server's status page (/7.html).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaServer implements AutoCloseable
{
	private final HttpServer server;
	private final Map<String, String> types = new ConcurrentHashMap<>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private volatile int chunkDelayMs;
	private volatile String lastAccept;

	public MediaServer() throws IOException
	{
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	public void put(String path, String contentType, byte[] body)
	{
		this.types.put(path, contentType);
		this.bodies.put(path, body);
	}

	/** The status page: "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song title". */
	public void setStatus(int current, int online, int peak, int max, int unique, int bitrate, String song)
	{
		String page = "<html><body>" + current + "," + online + "," + peak + "," + max + "," + unique + "," + bitrate + "," + song + "</body></html>";
		this.put("/7.html", "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends bodies 1 KiB at a time with this pause before each piece. */
	public void setChunkDelay(int milliseconds)
	{
		this.chunkDelayMs = milliseconds;
	}

	public String lastAccept()
	{
		return this.lastAccept;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		this.lastAccept = exchange.getRequestHeaders().getFirst("Accept");
		byte[] body = this.bodies.get(path);
		try
		{
			if (body == null)
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", this.types.get(path));
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			for (int offset = 0; offset < body.length; offset += 1024)
			{
				if (this.chunkDelayMs > 0)
				{
					Thread.sleep(this.chunkDelayMs);
				}
				out.write(body, offset, Math.min(1024, body.length - offset));
				out.flush();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			// The client went away (a cancelled download).
		}
		finally
		{
			exchange.close();
		}
	}

	@Override
	public void close()
	{
		this.server.stop(0);
	}
}
