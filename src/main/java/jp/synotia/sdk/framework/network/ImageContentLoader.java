package jp.synotia.sdk.framework.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the body into a Bitmap; a body that does not decode finishes with null data.
 */
public class ImageContentLoader extends AbstractContentLoader<Bitmap> {

	@Override
	public void load(InputStream input) throws IOException {
		if (input == null) {
			throw new NullPointerException("stream is null");
		}

		// An undecodable body gives null here, which is passed on as the data rather than as an
		// error.
		loadFinished(BitmapFactory.decodeStream(input));
	}
}
