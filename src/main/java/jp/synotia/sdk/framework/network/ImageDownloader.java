/*
 * Fetches images by URL through HttpRequest with an image loader and keeps decoded bitmaps in a
 * byte-sized LRU cache held by a single shared instance. downloadImage answers from the cache at
 * once when it can. Otherwise it queues the listener and starts at most one request per URL. When
 * that request finishes, a good bitmap is cached, and the bitmap or an error goes to every queued
 * listener for that URL.
 */
package jp.synotia.sdk.framework.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

import jp.synotia.sdk.framework.util.Task;
import jp.synotia.sdk.framework.util.ThreadManager;

/**
 * 画像のダウンロード・キャッシュを行う
 *
 */
public class ImageDownloader {

	/**
	 * Error code reported when data is missing and no HTTP error status explains it.
	 */
	public static final int DECODE_FAILED = -2;

	private static ImageDownloader instance;

	public interface OnDownloadFinishedListener {

		public void onDownloadFinished(String url, Bitmap bitmap,
		                               Task.ErrorStatus error);

	}

	private class PendingDownload {
		String url;
		OnDownloadFinishedListener listener;

		public PendingDownload(String url,
		                       OnDownloadFinishedListener listener) {
			this.url = url;
			this.listener = listener;
		}
	}

	private ArrayList<PendingDownload> pendingDownloads;

	// 最大容量
	private static int maxCacheSize = 1024 * 1024 * 16;

	/**
	 * Capacity is counted in bytes through sizeOf, 16 MiB by default. It is read when the single
	 * instance is created, so setCacheSize only takes effect if called before the first
	 * getInstance.
	 */
	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(maxCacheSize) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return byteSize(key, value);
		}

		protected int byteSize(String key, Bitmap value) {
			return value.getByteCount();
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
		                            Bitmap oldValue, Bitmap newValue) {
			recycleEvicted(evicted, key, oldValue, newValue);
		}

		protected void recycleEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			// The evicted flag is not checked, so every bitmap that leaves the cache is recycled,
			// whether by eviction, removeCache, clearCache or replacement. A Bitmap handed to a
			// listener becomes unusable once it leaves the cache.
			if (!oldValue.isRecycled()) {
				oldValue.recycle();
			}
		}
	};

	private ImageDownloader() {
		pendingDownloads = new ArrayList<ImageDownloader.PendingDownload>();
	}

	/**
	 * キャッシュサイズを変更する
	 * アプリの実行中に変更してはいけない
	 * @param size 変更する値(byte)
	 */
	public static void setCacheSize(int size) {
		// キャッシュサイズが不正な値なら例外をスロー
		if (size <= 0) {
			throw new IllegalArgumentException("invalid cache size");
		}
		// キャッシュサイズを変更
		maxCacheSize = size;
	}


	public synchronized static ImageDownloader getInstance() {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	/**
	 * URL指定によるキャッシュの削除
	 *
	 * @param url
	 * @return 削除された場合はtrue
	 */
	public boolean removeCache(String url) {
		checkUrl(url);
		return bitmapCache.remove(url) != null;
	}

	/**
	 * 非同期読み込み
	 *
	 * @param url
	 * @param listener
	 */
	public void downloadImage(final String url,
	                          OnDownloadFinishedListener listener) {

		checkUrl(url);

		Bitmap cached = bitmapCache.get(url);

		if (cached != null) {
			// A cache hit calls the listener at once on the calling thread, with a null error.
			listener.onDownloadFinished(url, cached, null);
			return;
		}

		// The check runs before the add, so only the first caller for a URL starts a request;
		// later callers just wait in the queue.
		boolean pending = hasPendingDownload(url);
		pendingDownloads.add(new PendingDownload(url, listener));

		if (pending) {
			return;
		}

		HttpRequest req = HttpRequestFactory.create(url);

		req.requestAsync(
				ThreadManager.getThreadPool(),
				new ImageContentLoader(),
				new HttpRequest.OnFinishedRequestListener<Bitmap>() {
					@Override
					public void onFinishedRequest(HttpResponse response, Bitmap data,
					                              Task.ErrorStatus error) {
						handleResult(response, data, error);
					}

					public void handleResult(HttpResponse response, Bitmap data,
					                              Task.ErrorStatus error) {

						if (error == null) {
							if (data == null) {
								// Status 200 with data that could not be decoded gives
								// DECODE_FAILED and "Failed to decode image". Status 404 with no
								// data gives 404 and the server's phrase.
								int statusCode = DECODE_FAILED;
								String phrase = "Failed to decode image";
								// Any error status (400 and above) is reported as itself.
								if (response.getStatusCode() >= 400) {
									statusCode = response.getStatusCode();
									phrase = response.getResponsePhrase();
								}
								error = new Task.ErrorStatus(statusCode, phrase, null);
							} else {
								bitmapCache.put(url, data);
							}
						} else {
							// When there is an error, any data is dropped, so listeners never get
							// a bitmap together with an error.
							data = null;
						}
						deliverResult(url, data, error);
					}
				});
	}

	/**
	 * キャッシュをクリア
	 */
	public void clearCache() {
		bitmapCache.evictAll();
	}

	private boolean hasPendingDownload(String url) {

		List<PendingDownload> downloads = pendingDownloads;

		for (int i = 0; i < downloads.size(); i++) {
			PendingDownload elem = downloads.get(i);
			if (url.equals(elem.url)) {
				return true;
			}
		}

		return false;
	}

	private void deliverResult(String url, Bitmap result, Task.ErrorStatus error) {

		List<PendingDownload> downloads = pendingDownloads;

		// Walking backwards lets remove(i) run without skipping the entry that would shift into
		// index i.
		for (int i = downloads.size() - 1; i >= 0; i--) {
			PendingDownload elem = downloads.get(i);

			if (url.equals(elem.url)) {
				if (elem.listener != null) {
					elem.listener.onDownloadFinished(url, result, error);
				}
				downloads.remove(i);
			}
		}
	}

	private void checkUrl(String url) {
		if (url == null) {
			throw new NullPointerException("url is null");
		}
		if (url.isEmpty()) {
			throw new IllegalArgumentException("url is empty");
		}
	}

}
