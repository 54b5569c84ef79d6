/*
 * Reads a URL's whole response into memory and returns it as UTF-8 text.
 */
package com.elraria.rommanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StreamUtility
{
	public static String downloadUrl(String url) throws IOException
	{
		InputStream input = new URL(url).openStream();
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1)
				output.write(buffer, 0, read);
			// Decoding only after every byte is read keeps multi-byte characters that span two
			// 8192-byte reads intact.
			return output.toString("UTF-8");
		}
		finally
		{
			input.close();
		}
	}
}
