/*
 * Holds the result of one HTTP exchange: status code, phrase, headers, content stream and the
 * request that produced it, filled in by subclasses through the protected setters. Content is read
 * through getContentStream or getContent. Both fail with IllegalStateException once the stream is
 * null, which close brings about.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.synotia.sdk.framework.util.Logger;

public abstract class HttpResponse implements Closeable {

	private HttpRequest request;

	private InputStream contentStream;

	private String responsePhrase = null;

	private Map<String, List<String>> headers = null;

	/**
	 * Stays 0 until a subclass sets the real status.
	 */
	private int statusCode = 0;

	/**
	 * リクエストを取得する
	 *
	 * @return
	 */
	public HttpRequest getRequest() {
		return request;
	}

	protected void setRequest(HttpRequest req) {
		request = req;
	}

	/**
	 * レスポンスに含まれるコンテンツを取得する
	 *
	 * @return
	 */
	public InputStream getContentStream() {
		ensureStreamOpen();
		return contentStream;
	}

	protected void setContentStream(InputStream content) {
		contentStream = content;
	}

	/**
	 * コンテンツの取得、読み込み、変換を行う
	 *
	 * @param contentLoader
	 * @return
	 * @throws IOException
	 */
	public <T> T getContent(AbstractContentLoader<T> contentLoader)
			throws IOException {

		// Checked before the loader is touched, so a closed response fails here instead of inside
		// the loader.
		ensureStreamOpen();
		if (contentLoader == null) {
			throw new NullPointerException("contentLoader is null");
		}

		contentLoader.load(this);
		return contentLoader.getData();
	}

	/**
	 * レスポンスヘッダを取得する
	 *
	 * @return
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	protected void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	/**
	 * レスポンスコードを取得する
	 *
	 * @return
	 */
	public int getStatusCode() {
		return statusCode;
	}

	protected void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * レスポンスコードに対応するフレーズを取得する
	 *
	 * @return
	 */
	public String getResponsePhrase() {
		return responsePhrase;
	}

	protected void setResponsePhrase(String responsePhrase) {
		this.responsePhrase = responsePhrase;
	}

	@Override
	public void close() {
		// The fields are copied to locals and cleared first, so a repeated close does nothing and
		// later reads fail at once. Close failures are logged, not thrown, so the stream is still
		// closed if closing the request fails.
		HttpRequest req = request;
		InputStream is = contentStream;
		request = null;
		contentStream = null;
		if (req != null) {
			try {
				req.close();
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			}
		}
	}

	private void ensureStreamOpen() {
		if (contentStream == null) {
			throw new IllegalStateException("The stream was closed.");
		}
	}

}
