/*
 * Holds the settings of one HTTP request (method, parameters, headers, redirect flag and optional
 * file uploads) and leaves sending to subclasses through request(). Every requestAsync overload
 * wraps the work in the same Task, run by an executor or a Handler. That task sends the request
 * and feeds the response to the content loader. It then gives the response, the loader's data and
 * any error to the listener, and closes the response. close releases the upload streams and drops
 * them.
 */
package jp.synotia.sdk.framework.network;

import android.net.Uri;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.synotia.sdk.framework.util.Task;
import jp.synotia.sdk.framework.util.ThreadManager;

public abstract class HttpRequest implements Closeable {

	protected final String mOriginalUrl;

	/**
	 * Stays null until a subclass builds it from mOriginalUrl; until then url() falls back to the
	 * original string.
	 */
	protected Uri mUrl;

	protected HttpUpload mUpload = null;

	protected String mMethod = "GET";

	protected HashMap<String, String> mParams = new HashMap<String, String>();

	protected HashMap<String, String> mHeaders = new HashMap<String, String>();

	protected boolean mIsFollowRedirects = true;

	public interface OnFinishedRequestListener<T> {

		public void onFinishedRequest(HttpResponse response, T data,
				Task.ErrorStatus error);

	}

	protected HttpRequest(String urlString) {
		mOriginalUrl = urlString;
	}

	/**
	 * アップロードが存在するか
	 *
	 * @return
	 */
	protected boolean isUpload() {
		// An HttpUpload with no entries counts as no upload, so the body falls back to form
		// encoding.
		return mUpload != null && mUpload.size() > 0;
	}

	/**
	 * Writes each parameter as key=value, with both parts passed through Uri.encode and pairs
	 * joined by '&'; {a: "x y"} gives "a=x%20y". Pair order follows HashMap iteration, and no
	 * parameters give an empty string.
	 */
	protected String makeFormQuery() {

		final StringBuilder builder = new StringBuilder();
		String delimitter = "";

		for (final Map.Entry<String, String> entry : mParams.entrySet()) {

			final String key = Uri.encode(entry.getKey());
			final String value = Uri.encode(entry.getValue());

			builder.append(delimitter);
			builder.append(key).append('=').append(value);

			delimitter = "&";
		}

		return builder.toString();
	}

	protected void appendUrlQueryFromParams() {
		// Needs mUrl to be set already. Existing query parameters are kept and each param is
		// appended, so "path?q=1" with {a: b} becomes "path?q=1&a=b".
		final Uri.Builder builder = mUrl.buildUpon();

		for (final Map.Entry<String, String> entry : mParams.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}

		mUrl = builder.build();
	}

	/**
	 * リクエストメソッドを設定する
	 *
	 * @param method GET,POSTなど
	 */
	public void setMethod(String method) {
		if (method == null) {
			throw new NullPointerException("method is null");
		}
		if (method.isEmpty()) {
			throw new IllegalArgumentException("method is empty");
		}
		// Upper-casing lets "post" match the exact "POST" comparisons made in addUploadData and in
		// the subclass.
		mMethod = method.toUpperCase();
	}

	/**
	 * 非同期通信を実行する
	 *
	 * @param loader
	 * @param listener
	 */
	public <T> void requestAsync(AbstractContentLoader<T> loader,
	                             OnFinishedRequestListener<T> listener) {
		requestAsync(ThreadManager.getThreadPool(), loader, listener);
	}

	/**
	 * 非同期通信を実行する
	 *
	 * @param exe
	 * @param loader
	 * @param listener
	 */
	public <T> void requestAsync(Executor exe, AbstractContentLoader<T> loader,
	                             OnFinishedRequestListener<T> listener) {
		exe.execute(createTask(loader, listener));
	}

	/**
	 * 非同期通信を実行する
	 *
	 * @param handler
	 * @param loader
	 * @param listener
	 */
	public <T> void requestAsync(Handler handler,
	                             AbstractContentLoader<T> loader,
	                             OnFinishedRequestListener<T> listener) {
		handler.post(createTask(loader, listener));
	}

	private <T> Task<?> createTask(final AbstractContentLoader<T> loader,
	                               final OnFinishedRequestListener<T> listener) {

		return new Task<HttpResponse>() {

			@Override
			public HttpResponse doInBackGround() {
				return loadResponse();
			}

			@Override
			public void onFinished(int taskId, HttpResponse result,
			                       Task.ErrorStatus error) {
				notifyListener(taskId, result, error);
			}

			public HttpResponse loadResponse() {
				HttpResponse resp = null;

				try {
					resp = request();

					try {
						// If request() throws, resp stays null and the outer catch records status
						// ERROR_EXCEPTION.
						loader.load(resp);
					} catch (IOException e) {
						// ステータスが400以上ならエラーとして記録する
						if (resp.getStatusCode() >= 400) {
							// When the loader fails on an error status, the response is kept and
							// the HTTP status is recorded instead of a generic exception. For
							// example, the listener still receives the response with status 404
							// and its phrase.
							saveErrorState(resp.getStatusCode(), resp.getResponsePhrase(), e);
						} else {
							throw e;
						}
					}
				} catch (IOException e) {
					// ERROR_EXCEPTION marks a transport or parse failure that has no usable HTTP
					// status.
					saveErrorState(ERROR_EXCEPTION, e.getMessage(), e);
				}

				return resp;
			}

			public void notifyListener(int taskId, HttpResponse resp,
			                           Task.ErrorStatus error) {
				if (listener != null) {
					// The loader's data is read whatever the outcome, and is null if the loader
					// never reached loadFinished.
					listener.onFinishedRequest(resp, loader.getData(), error);
				}

				// The response is closed as soon as the listener returns, so the listener must
				// finish with the stream before returning. Closing it also closes this request's
				// uploads.
				if (resp != null) {
					resp.close();
				}
			}

		};
	}

	/**
	 * リクエストに追加のHTTPヘッダを追加する
	 *
	 * @param params
	 */
	public void addHeaders(Map<String, String> params) {
		mHeaders.putAll(params);
	}

	/**
	 * リクエストに追加のHTTPヘッダを追加する
	 *
	 * @param key
	 * @param value
	 */
	public void addHeader(String key, String value) {
		mHeaders.put(key, value);
	}

	/**
	 * 登録済みのヘッダ一覧
	 *
	 * @return
	 */
	public Map<String, String> getHeaders() {
		// Returns the live map, so changes made through it change the headers that will be sent.
		return mHeaders;
	}

	/**
	 * リダイレクト追従の設定
	 *
	 * @param isFollow
	 */
	public void setFollowRedirects(boolean isFollow) {
		mIsFollowRedirects = isFollow;
	}

	/**
	 * リクエストにパラメータ追加
	 *
	 * @param params
	 */
	public void addParams(Map<String, String> params) {
		mParams.putAll(params);
	}

	/**
	 * リクエストにパラメータ追加
	 *
	 * @param key
	 * @param value
	 */
	public void addParam(String key, String value) {
		// A repeated key replaces the earlier value; addParams behaves the same for each entry.
		mParams.put(key, value);
	}

	/**
	 * アップロードする内容を追加する
	 *
	 * @param key
	 * @param fileName
	 * @param input
	 * @param contentType
	 */
	public void addUploadData(String key, String fileName, InputStream input,
	                          String contentType) {
		if (input == null) {
			throw new NullPointerException("Stream is null");
		}
		if (key == null) {
			throw new NullPointerException("Key is null");
		}
		if (key.isEmpty()) {
			throw new IllegalArgumentException("Key is empty");
		}

		if (mUpload == null) {
			mUpload = new HttpUpload();
		}

		// Uploads need a request body, so any method other than POST or PUT is switched to POST. A
		// later setMethod call still overrides this.
		if (!"POST".equals(mMethod) && !"PUT".equals(mMethod)) {
			mMethod = "POST";
		}

		mUpload.addUpload(key, fileName, input, contentType);
	}

	/**
	 * コンストラクタに設定したURLを取得する
	 *
	 * @return
	 */
	public String originalUrl() {
		return mOriginalUrl;
	}

	/**
	 * 現在のURL（クエリなどは含まれない場合あり）
	 *
	 * @return
	 */
	public String url() {
		return (mUrl == null) ? mOriginalUrl : mUrl.toString();
	}

	/**
	 * リクエストを実行する
	 *
	 * @return
	 * @throws IOException
	 */
	public abstract HttpResponse request() throws IOException;

	@Override
	public void close() throws IOException {
		// Clearing mUpload makes a second close do nothing.
		if (mUpload != null) {
			mUpload.close();
			mUpload = null;
		}
	}
}
