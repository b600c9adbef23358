/*
 * Builds an HttpResponse from a connected HttpURLConnection by copying its status, phrase, headers
 * and body stream. It keeps the connection so that close can disconnect it after the base class
 * has closed the stream and the request.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

class UrlConnectionResponse extends HttpResponse implements Closeable {

	private HttpURLConnection connection;

	private UrlConnectionResponse() {

	}

	static UrlConnectionResponse fromConnection(
			UrlConnectionRequest request,
			HttpURLConnection connection) throws IOException {

		int code = connection.getResponseCode();

		String phrase = connection.getResponseMessage();

		Map<String, List<String>> headers = connection.getHeaderFields();

		// For a status of 400 or more getInputStream throws, so the error body is read instead.
		// getErrorStream returns null when the server sent no error body.
		InputStream contentStream = (code < 400) ?
				connection.getInputStream()
				: connection.getErrorStream();

		UrlConnectionResponse resp = new UrlConnectionResponse();
		resp.setStatusCode(code);
		resp.setContentStream(contentStream);
		resp.setRequest(request);
		resp.setResponsePhrase(phrase);
		resp.setHeaders(headers);
		resp.connection = connection;

		return resp;
	}

	@Override
	public void close() {
		super.close();
		HttpURLConnection conn = connection;
		connection = null;
		if (conn != null) {
			conn.disconnect();
		}
	}

}
