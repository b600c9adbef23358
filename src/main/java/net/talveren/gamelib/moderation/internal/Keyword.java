/*
 * Builds one filter keyword from a JSON object and rewrites its text into the form used for
 * matching.
 */
package net.talveren.gamelib.moderation.internal;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Keyword {
    public int id = 0;
    public int type = 0;
    public int rank = 0;
    public String keyword = null;

    /**
     * All four fields are required. A missing or mistyped field throws JSONException before
     * normalize runs.
     */
    public Keyword(JSONObject object) throws JSONException {
        this.id = object.getInt("id");
        this.type = object.getInt("type");
        this.rank = object.getInt("rank");
        this.keyword = object.getString("keyword");
        normalize();
    }

    // Type 0 is matched case-insensitively as plain text, type 1 as a case-insensitive regex.
    public final void normalize() {
        this.keyword = WidthNormalizer.normalize(this.keyword);
        if (this.type == 0) {
            this.keyword = this.keyword.toLowerCase(Locale.ENGLISH);
        } else if (this.type == 1) {
            // Example: abc becomes (?i).*abc.*, a pattern that matches any whole string containing
            // abc. Types other than 0 and 1 keep only the width folding.
            this.keyword = "(?i).*" + this.keyword + ".*";
        }
    }
}
