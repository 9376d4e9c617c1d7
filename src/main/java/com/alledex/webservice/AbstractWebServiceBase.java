/*
 * Sends a request's text parts and file parts as one multipart/form-data POST over
 * HttpURLConnection, then reads the reply body as UTF-8 text. executePostRequest sets up the
 * connection and picks the input or error stream. writeBody streams the parts between boundary
 * delimiters, and readStream collects the reply. A failure to connect, write or read gives
 * NETWORK_ERROR; any other runtime failure gives REQUEST_ERROR.
 */
package com.alledex.webservice;

import com.alledex.app.HaduConstants;
import com.alledex.log.HaduLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Sends a HaduHttpRequest synchronously as a multipart/form-data POST with HttpURLConnection. The
 * body is returned for any HTTP status; when none could be read the response carries an error type
 * instead.
 */
public abstract class AbstractWebServiceBase {

	/**
	 * Every multipart header line, blank separator and part end must use CRLF.
	 */
	private static final String LINE_END = "\r\n";
	/**
	 * Each delimiter line is "--" plus the boundary; the closing delimiter also ends with "--".
	 */
	private static final String TWO_HYPHENS = "--";
	/**
	 * Used to encode the outgoing headers and text parts and to decode the reply.
	 */
	private static final String CHARSET = "UTF-8";

	/**
	 * Posts the request's text parts (null values are left out) and file parts, with the session
	 * token header when one is set. Blocks the calling thread until the body is read.
	 */
	protected HaduHttpResponse executePostRequest(HaduHttpRequest request) {
		HaduHttpResponse response = new HaduHttpResponse();
		HttpURLConnection connection = null;
		// The same string goes into the Content-Type header and into every delimiter that
		// writeBody writes, so the server can split the body.
		String boundary = "HaduBoundary" + System.currentTimeMillis();
		try {
			// A malformed URL throws MalformedURLException, an IOException, so the result is
			// NETWORK_ERROR; a non-HTTP scheme fails the cast, so the result is REQUEST_ERROR.
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setConnectTimeout(HaduConstants.CONNECTION_TIME_OUT);
			connection.setReadTimeout(HaduConstants.CONNECTION_TIME_OUT);
			connection.setRequestMethod("POST");
			// getOutputStream below needs output enabled first.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (request.getHeader() != null) {
				connection.setRequestProperty(WebServiceClient.SESSION_HEADER_KEY, request.getHeader());
			}

			OutputStream out = connection.getOutputStream();
			try {
				writeBody(out, boundary, request);
			} finally {
				// Closing finishes the body; only then does getResponseCode wait for the reply.
				out.close();
			}

			// Blocks until the status line arrives; a timeout throws IOException.
			int statusCode = connection.getResponseCode();
			// Error statuses carry the server's JSON on the error stream, which may be absent.
			InputStream in = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST
					? connection.getErrorStream() : connection.getInputStream();
			// When the error stream is absent, the body stays null, but the status check still
			// sets the error type.
			if (in != null) {
				response.setResponse(readStream(in));
			}
			// For example, a 404 with a JSON body returns both the body and REQUEST_ERROR; a 200
			// returns the body with no error type.
			if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				response.setErrorType(HaduConstants.REQUEST_ERROR);
			}
		} catch (IOException e) {
			HaduLog.e(getClass().getName(), "Multipart request failed: " + request.getUrl(), e);
			// Clears any body so that callers see only the error type after a failure.
			response.setResponse(null);
			response.setErrorType(HaduConstants.NETWORK_ERROR);
		} catch (RuntimeException e) {
			HaduLog.e(getClass().getName(), "Multipart request could not be made: " + request.getUrl(), e);
			response.setResponse(null);
			response.setErrorType(HaduConstants.REQUEST_ERROR);
		} finally {
			// Runs on success and on both failure paths.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Text parts go first, then file parts. The closing delimiter is always written, so with both
	 * maps null or empty the body is just "--boundary--" and CRLF.
	 */
	private void writeBody(OutputStream out, String boundary, HaduHttpRequest request) throws IOException {
		Map<String, String> stringMap = request.getStringMap();
		if (stringMap != null) {
			for (Map.Entry<String, String> entry : stringMap.entrySet()) {
				// Entries with a null key or value are skipped silently.
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				write(out, TWO_HYPHENS + boundary + LINE_END);
				write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
				write(out, "Content-Type: text/plain; charset=" + CHARSET + LINE_END + LINE_END);
				write(out, entry.getValue() + LINE_END);
			}
		}
		Map<String, File> fileMap = request.getFileMap();
		if (fileMap != null) {
			for (Map.Entry<String, File> entry : fileMap.entrySet()) {
				File file = entry.getValue();
				if (entry.getKey() == null || file == null) {
					continue;
				}
				// The type is guessed from the file extension; an unknown extension gives null, so
				// the part is sent as application/octet-stream.
				String contentType = URLConnection.guessContentTypeFromName(file.getName());
				if (contentType == null) {
					contentType = "application/octet-stream";
				}
				write(out, TWO_HYPHENS + boundary + LINE_END);
				write(out, "Content-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + file.getName() + "\"" + LINE_END);
				write(out, "Content-Type: " + contentType + LINE_END + LINE_END);
				// Streams the file in 8 KB chunks rather than loading it whole; a missing file
				// throws FileNotFoundException, which the caller turns into NETWORK_ERROR.
				InputStream fileIn = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = fileIn.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					fileIn.close();
				}
				// The CRLF ends the file bytes before the next delimiter.
				write(out, LINE_END);
			}
		}
		write(out, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
		out.flush();
	}

	private void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(CHARSET));
	}

	/**
	 * Reads until end of stream into memory, then decodes as UTF-8; the stream is closed even when
	 * reading fails.
	 */
	private String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toString(CHARSET);
		} finally {
			in.close();
		}
	}
}
