/*
 * Reads the whole body as text with a StringContentLoader and parses it as JSON. An object is kept
 * as is; a top-level array is wrapped in a new object under the key "array", so "[1,2]" yields
 * {"array":[1,2]}.
 */
package jp.synotia.sdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonContentLoader extends AbstractContentLoader<JSONObject> {

	private StringContentLoader stringLoader;

	public JsonContentLoader() {
		stringLoader = new StringContentLoader();
	}

	public JsonContentLoader(String encoding) {
		stringLoader = new StringContentLoader(encoding);
	}

	@Override
	public void load(InputStream input) throws IOException {
		stringLoader.load(input);
		String jsonString = stringLoader.getData();
		try {
			loadFinished(new JSONObject(jsonString));
		} catch (JSONException e) {
			try {
				loadFinished(new JSONObject().put("array", new JSONArray(jsonString)));
			} catch (JSONException e1) {
				// Text that is neither an object nor an array becomes an IOException, which
				// callers handle like any other load failure.
				throw new IOException("Failed to parse JSON string");
			}
		}
	}

}
