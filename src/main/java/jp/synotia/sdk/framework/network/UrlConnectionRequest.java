/*
 * Sends an HttpRequest over HttpURLConnection. request() rebuilds the URL from the original string
 * and opens the connection with the headers, the method and 30-second timeouts. It writes a body
 * only for POST, then wraps the connected result in an UrlConnectionResponse. Upload streams are
 * closed whether the call returns or throws.
 */
package jp.synotia.sdk.framework.network;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class UrlConnectionRequest extends HttpRequest {

	UrlConnectionRequest(String url) {
		super(url);
	}

	private void writeRequestBody(HttpURLConnection connection) throws IOException {

		connection.setDoOutput(true);

		OutputStream outputStream = null;

		try {
			if (isUpload()) {
				connection.setDoOutput(true);

				// The boundary uses the current time in milliseconds, so it differs between
				// requests; it must not appear inside any part.
				String boundary = "----------------" + System.currentTimeMillis();
				String contentType = "multipart/form-data; boundary=" + boundary;

				// Request properties must be set before getOutputStream, because the connection
				// refuses them once it is connected.
				connection.setRequestProperty("Content-Type", contentType);

				outputStream = connection.getOutputStream();

				mUpload.writeMultipart(outputStream, mParams, boundary);

			} else {
				String charset = "UTF-8";
				connection.setRequestProperty("Accept-Charset", charset);

				// リクエストボディのフォームエンコード
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);

				// リクエストボディの書き込み
				byte[] outputBytes = makeFormQuery().getBytes(charset);
				outputStream = connection.getOutputStream();
				outputStream.write(outputBytes);
			}
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}

	}

	private HttpURLConnection openConnection(boolean isBody) throws IOException {

		URL url = new URL(mUrl.toString());

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setInstanceFollowRedirects(mIsFollowRedirects);
		conn.setConnectTimeout(1000 * 30);
		conn.setReadTimeout(1000 * 30);

		if (mHeaders != null) {
			for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		conn.setRequestMethod(mMethod);

		if (isBody) {
			try {
				writeRequestBody(conn);
			} catch (IOException e) {
				// The caller never gets this connection, so it is disconnected here.
				conn.disconnect();
				throw e;
			}
		}

		return conn;
	}

	@Override
	public HttpResponse request() throws IOException {
		// Parsing again on each call stops query parameters from piling up if request() runs more
		// than once.
		mUrl = Uri.parse(mOriginalUrl);

		HttpURLConnection conn;

		try {

			switch (mMethod) {
				case "POST":
					conn = openConnection(true);
					break;
				case "GET":
				// Every method other than POST, PUT included, takes this branch: parameters go
				// into the query string and no body is written.
				default:
					appendUrlQueryFromParams();
					conn = openConnection(false);
					break;
			}

			try {
				conn.connect();
				return UrlConnectionResponse.fromConnection(this, conn);

			} catch (IOException e) {
				conn.disconnect();
				throw e;
			}
		} finally {
			// close releases the upload streams after sending, whether the request succeeded or
			// threw.
			close();
		}
	}

}
