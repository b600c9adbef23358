/*
 * Parses a keyword-list response into its timestamp and a Keyword for each entry of its keywords
 * array. Each Keyword normalizes itself when it is constructed. The nested Factory binds the type
 * tag "d" and a listener to this parser.
 */
package net.talveren.gamelib.moderation.internal;

import net.talveren.gamelib.moderation.KeywordFilterListener;

import org.json.JSONArray;
import org.json.JSONException;

public class KeywordList extends JsonResponse {
    public static final String TYPE = "d";
    public String timestamp = null;
    public Keyword[] keywords = null;

    public KeywordList(String jsonString) throws JSONException {
        super(jsonString);
        this.timestamp = getJsonObject().getString("timestamp");
        // The keywords array is optional: without it the field stays null rather than becoming an
        // empty array. A missing timestamp throws instead.
        JSONArray array = getJsonObject().optJSONArray("keywords");
        if (array != null) {
            int length = array.length();
            this.keywords = new Keyword[length];
            for (int i = 0; i < length; i++) {
                this.keywords[i] = new Keyword(array.getJSONObject(i));
            }
        }
    }

    public static String getType() {
        return TYPE;
    }

    public static class Factory extends ResponseFactory {
        public Factory(KeywordFilterListener<KeywordList> listener) {
            super(KeywordList.getType(), listener);
        }

        @Override
        public JsonResponse parse(String jsonString) throws JSONException {
            return new KeywordList(jsonString);
        }
    }
}
