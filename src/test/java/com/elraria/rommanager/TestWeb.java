package com.elraria.rommanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A rule that serves a test's pages on 127.0.0.1, reached through the JVM's HTTP proxy so that the
 * app's own URLs stay as written; and the waits and phone state that the tests share.
 */
class TestWeb extends ExternalResource
{
	final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer server;
	/** While set, requests wait for it to open before they are answered. */
	volatile CountDownLatch gate;

	@Override
	protected void before() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String url = exchange.getRequestURI().toString();
			requests.add(url);
			try
			{
				if (gate != null)
					gate.await();
			}
			catch (InterruptedException ex)
			{
			}
			byte[] body = pages.get(url);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Serves the text at the URL, single quotes standing for JSON's double ones. */
	void serve(String url, String body)
	{
		pages.put(url, body.replace('\'', '"').getBytes());
	}

	@Override
	protected void after()
	{
		if (gate != null)
			gate.countDown();
		server.stop(0);
	}

	static byte[] zip(String entry) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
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
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
		}
		assertTrue("timed out", false);
	}

	static void installLicence()
	{
		PackageInfo info = new PackageInfo();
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
