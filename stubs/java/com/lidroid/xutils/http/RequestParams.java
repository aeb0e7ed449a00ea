// xUtils 2 的替身（stand-in for com.lidroid.xutils.http.RequestParams）：文件参数以 multipart/form-data 发送
package com.lidroid.xutils.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<Object[]> files = new ArrayList<Object[]>();

	public void addBodyParameter(String name, File file, String mimeType) {
		files.add(new Object[] { name, file, mimeType });
	}

	/**
	 * Only file parts are written; unlike xUtils, this stub keeps no text or query parameters.
	 */
	public void writeTo(HttpURLConnection conn) throws IOException {
		String boundary = "----xutils" + System.nanoTime();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = conn.getOutputStream()) {
			for (Object[] part : files) {
				File file = (File) part[1];
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0]
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + part[2] + "\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				Files.copy(file.toPath(), out);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
	}
}
