package jp.synotia.sdk.framework.network;

/**
 * HttpRequestを作成するClass
 *
 */
public class HttpRequestFactory {

	/**
	 * Shared static default; create(String) always goes through whichever factory was set last.
	 */
	private static HttpRequestFactory defaultFactory = new HttpRequestFactory();

	/**
	 * デフォルトのHttpRequestFactoryからリクエストを生成する
	 * setDefaultFactoryで設定されている場合、変更後のFactoryから生成される
	 *
	 * @param url URL
	 * @return HttpRequestのインスタンス
	 */
	public static HttpRequest create(String url) {

		if (url == null) {
			throw new NullPointerException("url is null");
		}

		return defaultFactory.createHttpRequest(url);
	}

	/**
	 * 指定したfactoryからリクエストを生成する。
	 * オーバーライドしたfactoryを使用する際に指定する。
	 * @param factory HttpRequestFactory
	 * @param url URL
	 * @return HttpRequestのインスタンス
	 */
	public static HttpRequest create(HttpRequestFactory factory, String url) {

		if (factory == null) {
			throw new NullPointerException("factory is null");
		}
		if (url == null) {
			throw new NullPointerException("url is null");
		}

		return factory.createHttpRequest(url);
	}

	/**
	 * デフォルトのリクエストファクトリを変更する
	 * @param defaultFac HttpRequestFactory
	 */
	public static void setDefaultFactory(HttpRequestFactory defaultFac) {
		// Passing null restores the built-in factory rather than leaving create unusable.
		if (defaultFac == null) {
			defaultFac = new HttpRequestFactory();
		}

		defaultFactory = defaultFac;
	}

	/**
	 * リクエスト生成
	 * @param url URL
	 * @return HttpRequestのインスタンス
	 */
	protected HttpRequest createHttpRequest(String url) {
		// The default implementation is based on HttpURLConnection.
		return new UrlConnectionRequest(url);
	}

}
