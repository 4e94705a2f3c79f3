/**
 * Stand-in for the instruments web site (http://instruments.example/winstrs/), which can't be reached
 * here. It serves the files of a folder under /winstrs/, and 404 for a file it hasn't. Mid2Wav4 reaches
 * it through the JVM's proxy setting, which sends the request for the full address to this server.
 * Usage: java stubs/InstrumentSite.java port folder
 */
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

class InstrumentSite
{
	public static void main(String arg[]) throws Exception
	{
		File folder = new File(arg[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(arg[0])), 0);
		server.createContext("/winstrs/", exchange ->
		{
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile())
				exchange.sendResponseHeaders(404, -1);
			else
			{
				byte data[] = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(data);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Serving "+folder+" under /winstrs/ on port "+arg[0]);
	}
}
