/*
 * Turns an input stream into a typed result. Subclasses implement load(InputStream) and pass their
 * result to loadFinished, and getData returns it afterwards. load(HttpResponse) takes the
 * response's content stream and sends it through that same method.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.util.StreamLoader;

public abstract class AbstractContentLoader<T> implements StreamLoader<T> {

	private T data = null;

	private boolean loaded = false;

	@Override
	abstract public void load(InputStream input) throws IOException;

	@Override
	public T getData() {
		if (!loaded) {
			return null;
		}
		return data;
	}

	/**
	 * 
	 * @param response
	 *            HttpResponseをロードする
	 * @throws IOException
	 */
	public void load(HttpResponse response) throws IOException {

		if (response == null) {
			throw new NullPointerException("response is null");
		}

		InputStream input = response.getContentStream();
		if (input == null) {
			throw new IllegalStateException("content stream is null");
		}

		load(input);
	}

	/**
	 * ロード完了を知らせる
	 * 
	 * @param data
	 */
	protected void loadFinished(T data) {
		// Setting loaded here is what lets getData return the value. Until a subclass calls this,
		// getData returns null even if load has run.
		this.data = data;
		loaded = true;
	}

}
