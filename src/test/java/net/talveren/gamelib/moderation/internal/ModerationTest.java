/*
 * Tests the moderation internals: parsing Keyword from JSON, the WidthNormalizer folding of
 * half-width kana and full-width ASCII, and CommitListStore's saving of pending entries in
 * app-private storage. Keyword's type field decides the stored form: types 0 and 1 fold the width,
 * type 1 also becomes a regex, and type 2 keeps the text as given.
 */
package net.talveren.gamelib.moderation.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModerationTest {

    /**
     * Builds a Keyword from a complete JSON record; only type and keyword vary between tests.
     */
    private static Keyword keyword(int type, String text) throws JSONException {
        return new Keyword(new JSONObject().put("id", 1).put("type", type).put("rank", 2).put("keyword", text));
    }

    @Test
    public void keywordTypesGivePlainAndRegexForms() throws Exception {
        // Type 0 folds full-width letters and lowercases them, and a newline survives unchanged.
        assertEquals("bad word", keyword(0, "ＢＡＤ Word").keyword);
        assertEquals("ng\nword", keyword(0, "ＮＧ\nＷＯＲＤ").keyword);
        Keyword regex = keyword(1, "ｶﾞ+");
        // Type 1 folds the width, then wraps the pattern as (?i).* ... .*, so matches() succeeds
        // on any string that contains it, in any case.
        assertEquals("(?i).*ガ+.*", regex.keyword);
        assertTrue("xxガガyy".matches(regex.keyword));
        // Type 2 keeps the text unchanged, case included.
        assertEquals("Ab", keyword(2, "Ab").keyword);
        // A record with only an id throws JSONException from the constructor.
        assertThrows(JSONException.class, () -> new Keyword(new JSONObject().put("id", 1)));
    }

    @Test
    public void widthNormalizerFoldsKanaAndFullWidth() {
        // A half-width kana followed by a half-width voiced or semi-voiced mark merges into one
        // precomposed character, and small kana stay small.
        assertEquals("ガギパアァ", WidthNormalizer.normalize("ｶﾞｷﾞﾊﾟｱｧ"));
        // A full-width voiced mark after a half-width kana is not merged; only the kana is
        // widened.
        assertEquals("ガキ゛", WidthNormalizer.normalize("ｶﾞｷ゛"));
        // Full-width ASCII maps to ASCII, and the full-width yen sign maps to ¥.
        assertEquals("A1!¥", WidthNormalizer.normalize("Ａ１！￥"));
        assertEquals("GG\nアリガトウ", WidthNormalizer.normalize("ＧＧ\nｱﾘｶﾞﾄｳ"));
        // Line breaks, including \r\n, pass through unchanged.
        assertEquals("ボス\r\nHP10", WidthNormalizer.normalize("ﾎﾞｽ\r\nＨＰ１０"));
        String plain = "plain ascii";
        // Input with nothing to fold comes back as the same String instance, not as a copy.
        assertSame(plain, WidthNormalizer.normalize(plain));
        // Every half-width character in the folded range has a table entry.
        for (char c = '\uff61'; c <= '\uff9d'; c++) {
            String folded = WidthNormalizer.normalize(String.valueOf(c));
            assertEquals(1, folded.length());
            // Each folded character lands below the half-width block, so none is left unfolded.
            assertTrue(folded.charAt(0) < '\uff61');
        }
    }

    @Test
    public void commitListStoreKeepsOnlyUncommittedEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CommitListStore store = new CommitListStore(context);
        // When no file exists yet, load returns an empty array rather than failing.
        assertEquals(0, store.load().length());

        JSONArray list = new JSONArray()
                .put(new JSONObject().put("timestamp", "1").put("text", "a"))
                .put(new JSONObject().put("timestamp", "2").put("text", "b"))
                .put(new JSONObject().put("text", "no timestamp"))
                .put(new JSONObject().put("timestamp", "3").put("text", "c"));
        store.save(list);
        // Saving and then loading round-trips the array exactly, including the entry that has no
        // timestamp.
        assertEquals(list.toString(), store.load().toString());

        // Entries are matched by timestamp. Removing timestamp 2 drops b, and the entry without a
        // timestamp goes too, which leaves a then c.
        store.removeCommitted(new JSONArray().put(new JSONObject().put("timestamp", "2")));
        JSONArray left = store.load();
        assertEquals(2, left.length());
        assertEquals("a", left.getJSONObject(0).getString("text"));
        assertEquals("c", left.getJSONObject(1).getString("text"));
    }

    @Test
    public void commitListStoreReadsABrokenFileAsEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This writes unparseable text to commit_list.dat, which the store then reads as an empty
        // list.
        try (FileOutputStream out = context.openFileOutput("commit_list.dat", 0)) {
            out.write("[not json".getBytes());
        }
        assertEquals(0, new CommitListStore(context).load().length());
    }
}
