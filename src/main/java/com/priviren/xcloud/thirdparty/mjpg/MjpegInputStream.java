/*
 * Turns an HTTP MJPEG response into a sequence of JPEG byte arrays and decoded bitmaps. read opens
 * the connection with fixed timeouts and hands it to the stream, so close can disconnect it. Each
 * readMjpegFrame call pulls one part: readMjpegFrameBytes scans for the start marker while
 * buffering recent header bytes, and parseContentLength finds a length in them. The body is then
 * read either by that length or up to the end marker. Calls work in order on one stream, each
 * frame starting where the last one stopped.
 */
package com.priviren.xcloud.thirdparty.mjpg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * MJPEG视频流<br>
 * Reads a multipart JPEG stream (multipart/x-mixed-replace, as served by a webcam at
 * "?action=stream"): each part has headers, usually with Content-Length, followed by one JPEG
 * image. Parts without a length are read up to the JPEG end marker.
 */
public class MjpegInputStream extends DataInputStream {
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	/**
	 * Cap on buffered header bytes; the scan empties the buffer whenever it is full.
	 */
	private static final int HEADER_MAX_LENGTH = 1024;
	/**
	 * 4 MiB: a larger stated Content-Length is ignored in favour of the end-marker scan, and a
	 * scan past this size fails.
	 */
	private static final int FRAME_MAX_LENGTH = 4 * 1024 * 1024;
	private static final String CONTENT_LENGTH = "content-length";

	private HttpURLConnection connection;

	public MjpegInputStream(InputStream in) {
		// 64 KiB buffer, so the byte-at-a-time reads below mostly come from memory.
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/**
	 * 连接url并返回视频流，连接失败时返回null
	 */
	public static MjpegInputStream read(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoInput(true);
			// Any status other than 200 counts as failure and returns null, the same as a connect
			// or read error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			MjpegInputStream stream = new MjpegInputStream(connection.getInputStream());
			// Stored only after success, so close disconnects the connection together with the
			// stream.
			stream.connection = connection;
			return stream;
		} catch (IOException e) {
			e.printStackTrace();
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}

	/**
	 * 读取下一帧图像。Returns null for a part that is no decodable JPEG; throws IOException when
	 * the stream ends or breaks. One reader at a time, so frames are never mixed.
	 */
	public synchronized Bitmap readMjpegFrame() throws IOException {
		byte[] frame = readMjpegFrameBytes();
		return BitmapFactory.decodeByteArray(frame, 0, frame.length);
	}

	/**
	 * Skips the part headers up to the JPEG start marker (FF D8) and returns the whole JPEG.
	 */
	byte[] readMjpegFrameBytes() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int previous = -1;
		while (true) {
			// readByte throws EOFException at end of stream, which reaches the caller as the
			// IOException that ends playback.
			int b = readByte() & 0xff;
			if (previous == 0xff && b == 0xd8) {
				break;
			}
			// Only the last bytes before the image are kept; they hold this part's headers.
			if (header.size() >= HEADER_MAX_LENGTH) {
				header.reset();
			}
			header.write(b);
			previous = b;
		}
		// ISO-8859-1 maps each byte to one char, so arbitrary header bytes never fail to decode.
		int contentLength = parseContentLength(header.toString("ISO-8859-1"));
		ByteArrayOutputStream frame = new ByteArrayOutputStream(
				contentLength > 0 && contentLength <= FRAME_MAX_LENGTH ? contentLength : 64 * 1024);
		frame.write(0xff);
		frame.write(0xd8);
		// The stated length is taken to cover the whole JPEG, including the two marker bytes
		// already written. For example, Content-Length 5000 reads 4998 more bytes, and readFully
		// blocks until they arrive or throws at end of stream.
		if (contentLength > 2 && contentLength <= FRAME_MAX_LENGTH) {
			byte[] rest = new byte[contentLength - 2];
			readFully(rest);
			frame.write(rest, 0, rest.length);
		} else {
			// No length: read up to the end marker (FF D9).
			previous = -1;
			while (true) {
				int b = readByte() & 0xff;
				frame.write(b);
				if (previous == 0xff && b == 0xd9) {
					break;
				}
				// Checked after each byte, so the scan stops as soon as the buffer exceeds 4 MiB.
				if (frame.size() > FRAME_MAX_LENGTH) {
					throw new IOException("MJPEG frame too large");
				}
				previous = b;
			}
		}
		return frame.toByteArray();
	}

	/** The Content-Length value among the part headers, or -1. */
	static int parseContentLength(String headers) {
		// Lines split on LF or CRLF; the first line whose name matches case-insensitively decides.
		// For example, "Content-Length: 5000" gives 5000, while a non-numeric value gives -1
		// without trying later lines.
		for (String line : headers.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(CONTENT_LENGTH)) {
				try {
					return Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
