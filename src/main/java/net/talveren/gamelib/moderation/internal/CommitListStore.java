/*
 * Stores a JSON array of entries in the app-private file commit_list.dat and removes entries that
 * have been committed. load reads the whole file and returns an empty array when the file is
 * missing, empty, unreadable or unparseable. save overwrites the file. removeCommitted runs a
 * read, filter and rewrite cycle under the same instance lock that load uses.
 */
package net.talveren.gamelib.moderation.internal;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitListStore {
    public Context context;

    public CommitListStore(Context context) {
        this.context = context;
    }

    public synchronized JSONArray load() {
        JSONArray jsonArray = null;
        if (!this.context.getFileStreamPath("commit_list.dat").exists()) {
            return new JSONArray();
        }
        FileInputStream inputStream = null;
        try {
            inputStream = this.context.openFileInput("commit_list.dat");
            // The value from available() is taken as the whole file length and read in one call. A
            // zero-length file leaves jsonArray null, so the method returns an empty array.
            int bytesSize = inputStream.available();
            if (bytesSize > 0) {
                byte[] bytes = new byte[bytesSize];
                inputStream.read(bytes);
                jsonArray = new JSONArray(new String(bytes));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(inputStream);
        }
        // Read and parse errors are only logged, so every failure path reaches this check and
        // yields an empty array, never null.
        if (jsonArray == null) {
            return new JSONArray();
        }
        return jsonArray;
    }

    /**
     * MODE_PRIVATE replaces the whole file; write errors are only logged, so the caller cannot
     * tell if saving failed.
     */
    public void save(JSONArray commitList) {
        FileOutputStream outputStream = null;
        try {
            outputStream = this.context.openFileOutput("commit_list.dat", Context.MODE_PRIVATE);
            outputStream.write(commitList.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(outputStream);
        }
    }

    // Keeps only the stored entries whose timestamp is not in the committed list.
    public synchronized void removeCommitted(JSONArray committedList) {
        // The lock is held from the load to the save. Another load or removeCommitted call on this
        // instance therefore cannot run between the read and the rewrite.
        JSONArray list = load();
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            // An entry is dropped from the rewritten list when it is not an object, lacks a
            // timestamp, or its search reaches a committed entry without a timestamp. Example:
            // stored timestamps a, b, c with committed b are saved as a, c.
            try {
                JSONObject item = list.getJSONObject(i);
                String timestamp = item.getString("timestamp");
                int j = 0;
                boolean isRemoveItem = false;
                while (true) {
                    if (j >= committedList.length()) {
                        break;
                    } else if (committedList.getJSONObject(j).getString("timestamp").equals(timestamp)) {
                        isRemoveItem = true;
                        break;
                    } else {
                        j++;
                    }
                }
                if (!isRemoveItem) {
                    result.put(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        save(result);
    }
}
