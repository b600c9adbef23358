/*
 * Keeps the files to send with a request and writes them as a multipart/form-data body.
 * writeMultipart emits one part per form parameter, then one part per upload in the order added,
 * then the closing boundary. close closes every upload stream.
 */
package jp.synotia.sdk.framework.network;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import jp.synotia.sdk.framework.util.IoUtil;
import jp.synotia.sdk.framework.util.Logger;

/**
 * アップロードの情報を保持
 *
 */
class HttpUpload implements Closeable {

	/**
	 * Created on the first addUpload; size() treats null as zero uploads.
	 */
	private ArrayList<UploadData> uploads = null;

	/**
	 * UploadDataを追加する
	 *
	 * @param key
	 * @param filePath
	 * @param input
	 * @param contentType
	 */
	public void addUpload(String key, String filePath, InputStream input, String contentType) {
		if (uploads == null) {
			uploads = new ArrayList<UploadData>();
		}
		uploads.add(new UploadData(key, filePath, input, contentType));
	}

	/**
	 * アップロードの数
	 *
	 * @return
	 */
	public int size() {
		return uploads == null ? 0 : uploads.size();
	}

	public void writeMultipart(OutputStream output, Map<String, String> params, String boundary)
			throws IOException {

		if (Logger.debugCondition()) {
			if (params != null) {
				for (String name : params.keySet()) {
					Logger.v(true, name + " : " + params.get(name));
				}
			}
			if (uploads != null) {
				for (UploadData upload : uploads) {
					Logger.v(true, "UPLOAD FILE:" + upload.filePath);
					Logger.v(true, "CONTENT TYPEFILE:" + upload.contentType);
				}
			}
		}
		writeFormFields(output, params, boundary);

		if (uploads != null) {
			for (int i = 0; i < uploads.size(); i++) {
				uploads.get(i).appendUploadData(output, boundary);
			}
		}

		// The final boundary carries a trailing "--", which marks the end of the multipart body.
		output.write(("--" + boundary + "--\r\n").getBytes());
	}

	private void writeFormFields(OutputStream output, Map<String, String> postParams, String boundary)
			throws IOException {

		// フォームデータの書き込み
		for (String key : postParams.keySet()) {
			// Each field becomes a part made of a boundary line, a Content-Disposition header
			// naming the field, a blank line, the value and CRLF. getBytes with no argument uses
			// the platform default charset.
			String value = postParams.get(key);

			output.write(("--" + boundary + "\r\n").getBytes());
			output.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());
			output.write("\r\n\r\n".getBytes());
			output.write(value.getBytes());
			output.write("\r\n".getBytes());
		}
	}

	@Override
	public void close() throws IOException {
		if (uploads != null) {
			// A failing close is logged and the loop goes on, so one bad stream does not leave the
			// others open.
			for (UploadData data : uploads) {
				if (data != null) {
					try {
						data.close();
					} catch (IOException e) {
						Logger.d(e.getMessage());
					}
				}
			}
		}

	}

	public static class UploadData implements Closeable {

		InputStream stream;

		String filePath;

		String fieldName;

		String contentType;

		public UploadData(String key, String filePath, InputStream input, String contentType) {
			stream = input;
			this.filePath = filePath;
			fieldName = key;
			this.contentType = contentType;
		}

		public void appendUploadData(OutputStream output, String boundary) throws IOException {

			// Only File.getName is used, so the part's filename is the last path segment:
			// "dir/photo.png" is sent as "photo.png".
			File f = new File(filePath);

			// ファイル書き込み
			output.write(("--" + boundary + "\r\n").getBytes());
			output.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"").getBytes());
			output.write(("; filename=\"" + f.getName() + "\"").getBytes());
			output.write("\r\n".getBytes());
			output.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());

			// The whole stream is copied into the body. It is not closed here but later, in close.
			IoUtil.streamPipe(stream, output);

			output.write("\r\n".getBytes());
		}

		@Override
		public void close() throws IOException {

			try {
				stream.close();
			} finally {
				// The reference is dropped even if close throws.
				stream = null;
			}
		}

	}

}
