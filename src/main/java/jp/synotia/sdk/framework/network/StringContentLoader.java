/*
 * Reads the entire stream into a String with the charset given at construction, UTF-8 by default,
 * and stores the result through loadFinished.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.util.IoUtil;

public class StringContentLoader extends AbstractContentLoader<String> {

	private String charset = null;

	public StringContentLoader(String charset) {
		this.charset = charset;
	}

	public StringContentLoader() {
		this("UTF-8");
	}

	@Override
	public void load(InputStream input) throws IOException {
		if (input == null) {
			throw new NullPointerException("stream is null");
		}

		String str = IoUtil.readStreamToString(input, charset);

		loadFinished(str);
	}
}
