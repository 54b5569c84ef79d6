package com.elraria.rommanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A rule that serves a test's pages on 127.0.0.1, reached through the JVM's HTTP and HTTPS proxies so
 * that the app's own URLs stay as written (HTTPS with a certificate made for the test hosts and
 * trusted by the tests alone); and the waits and phone state that the tests share.
 */
class TestWeb extends ExternalResource
{
	/**
	 * Pages are keyed by full URL. HTTP requests come through the proxy with an absolute URI,
	 * while HTTPS ones carry only the path, so the URL is rebuilt from the Host header.
	 */
	final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer server;
	HttpsServer secure;
	ServerSocket tunnel;
	/** While set, requests wait for it to open before they are answered. */
	volatile CountDownLatch gate;

	@Override
	protected void before() throws Exception
	{
		HttpHandler handler = exchange -> {
			String url = exchange.getRequestURI().toString();
			if (exchange instanceof HttpsExchange)
				url = "https://" + exchange.getRequestHeaders().getFirst("Host") + url;
			requests.add(url);
			try
			{
				// An interrupted wait still answers the request.
				if (gate != null)
					gate.await();
			}
			catch (InterruptedException ex)
			{
			}
			byte[] body = pages.get(url);
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		};
		// Port 0 takes a free port. The proxy properties apply to the whole JVM.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

		SSLContext tls = tls();
		// The default factory trusts the test certificate, so the app's HttpsURLConnection accepts
		// the test hosts.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", handler);
		secure.start();
		tunnel = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		new Thread(this::tunnel).start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	/** A key and certificate for the test hosts, made once with the JDK's keytool. */
	static SSLContext tls() throws Exception
	{
		// The store is kept under target and reused between runs. The SAN names both test hosts so
		// that the host check passes for either. The same store serves as the key and the trust
		// material.
		File store = new File("target/test-hosts.p12");
		char[] password = "password".toCharArray();
		if (!store.exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
					"-storepass", "password", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=rom.vendor.example",
					"-ext", "SAN=dns:rom.vendor.example,dns:rom.manifests.example").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return tls;
	}

	/** The HTTPS proxy: answers each CONNECT and joins its connection to the TLS server. */
	void tunnel()
	{
		while (!tunnel.isClosed())
		{
			try
			{
				Socket client = tunnel.accept();
				InputStream request = client.getInputStream();
				// Skips the CONNECT headers byte by byte. last holds the latest four bytes, so it
				// equals 0x0d0a0d0a right after "\r\n\r\n". It also stops at end of stream. Every
				// tunnel goes to the TLS server, whatever host was asked for.
				for (int last = 0, c = 0; last != 0x0d0a0d0a && c != -1; last = last << 8 | c)
					c = request.read();
				// Answered before the pipes start, so the client's TLS handshake goes straight
				// through to the server.
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				Socket target = new Socket("127.0.0.1", secure.getAddress().getPort());
				// One pipe for each direction; each pipe closes its target socket when its source
				// ends.
				pipe(request, target);
				pipe(target.getInputStream(), client);
			}
			catch (IOException ex)
			{
			}
		}
	}

	/** Copies the stream to the socket on a thread of its own, closing the socket at the end. */
	static void pipe(InputStream from, Socket to)
	{
		Thread thread = new Thread(() -> {
			try (Socket socket = to)
			{
				OutputStream out = socket.getOutputStream();
				byte[] buffer = new byte[8192];
				for (int read; (read = from.read(buffer)) != -1;)
					out.write(buffer, 0, read);
			}
			catch (IOException ex)
			{
			}
		});
		// Daemon threads so that open tunnels do not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/** Serves the text at the URL, single quotes standing for JSON's double ones. */
	void serve(String url, String body)
	{
		// Because of this replacement, a body can't hold a literal single quote.
		pages.put(url, body.replace('\'', '"').getBytes());
	}

	@Override
	protected void after()
	{
		// Opens the gate first so that handler threads still waiting can finish before the servers
		// stop.
		if (gate != null)
			gate.countDown();
		server.stop(0);
		secure.stop(0);
		try
		{
			tunnel.close();
		}
		catch (IOException ex)
		{
		}
	}

	static byte[] zip(String entry) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// A single entry whose content is its own name.
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes());
		}
		return bytes.toByteArray();
	}

	/** Idles the main looper until the condition holds, for ten seconds at the most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			// The service's work reaches the main looper, so the looper is idled between checks,
			// every 20 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
		}
		assertTrue("timed out", false);
	}

	static void installLicence()
	{
		PackageInfo info = new PackageInfo();
		// UpdateCheckTest shows that without this package the check makes no request.
		info.packageName = "com.example.rommanager.license";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Reads and deletes the recovery command file. */
	static String takeCommandFile() throws Exception
	{
		File command = new File(Environment.getDownloadCacheDirectory(), "recovery/command");
		String steps = Helper.readFile(command.getPath());
		command.delete();
		return steps;
	}
}
