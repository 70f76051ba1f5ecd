// Stand-in for the app's web backend (backpack.example and dev.backpack.example), which can't be had here.
// Serves /refeed.php?id=NAME, that player's items as a JSON array read from players.tsv (an unknown
// player gets a plain-text message), and /downloads/images.zip, zipped at request time from icons/.
// Start it from the project's root: java stubs/BackpackStub.java  (listens on 127.0.0.1:80; the hosts
// file beside it points both names there).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackpackStub
{
	static final Path DIR = Paths.get("stubs");

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/refeed.php", BackpackStub::feed);
		server.createContext("/downloads/images.zip", BackpackStub::images);
		server.start();
		System.out.println("BackpackStub listening on 127.0.0.1:80");
	}

	static void feed(HttpExchange ex) throws IOException
	{
		String query = ex.getRequestURI().getRawQuery();
		String id = "";
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith("id="))
				id = URLDecoder.decode(pair.substring(3), "UTF-8");

		List<String> items = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve("players.tsv")))
		{
			String[] f = line.split("\t");
			if (!line.startsWith("#") && f[0].equals(id))
				items.add("{\"defindex\":" + f[1] + ",\"item_name\":" + quote(f[2]) + ",\"position\":" + f[3]
						+ ",\"quality\":" + f[4] + ",\"is_equipped\":" + f[5] + ",\"icon\":" + quote(f[6])
						+ ",\"notes\":" + quote(f[7]) + "}");
		}
		if (items.isEmpty())
			send(ex, "text/plain", ("No backpack found for player " + id).getBytes(StandardCharsets.UTF_8));
		else
			send(ex, "application/json", ("[" + String.join(",", items) + "]").getBytes(StandardCharsets.UTF_8));
	}

	static void images(HttpExchange ex) throws IOException
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip);
				DirectoryStream<Path> icons = Files.newDirectoryStream(DIR.resolve("icons")))
		{
			for (Path icon : icons)
			{
				out.putNextEntry(new ZipEntry(icon.getFileName().toString()));
				Files.copy(icon, out);
				out.closeEntry();
			}
		}
		send(ex, "application/zip", zip.toByteArray());
	}

	static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
