/*
 * Bridges a Unity game to KeywordFilter through one lazily created instance. initialize must run
 * first: it sets up KeywordFilter once and keeps its instance. Every other method checks for that
 * instance; when it is missing, the method logs an error and does nothing or returns false.
 * Asynchronous results are not returned to the caller. They are sent to Unity through
 * UnityMessageSender under keywordfilter_updateKeywordList and keywordfilter_filter.
 */
package net.talveren.gamelib.moderation.unity;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.talveren.gamelib.moderation.FilteringResultListener;
import net.talveren.gamelib.moderation.KeywordFilter;
import net.talveren.gamelib.moderation.KeywordFilterListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPluginKeywordFilter {
    /**
     * Controls only the debug logs. Error logs about a missing filter are written regardless of
     * this flag.
     */
    public static boolean LOG_ENABLE = false;
    private static final String TAG = "UnityPluginKeywordFilter";
    private static UnityPluginKeywordFilter sUnityPluginKeywordFilter = null;
    private KeywordFilter mKeywordFilter = null;

    public static UnityPluginKeywordFilter getInstance() {
        if (LOG_ENABLE) {
            Log.d("UnityPluginKeywordFilter", "UnityPluginKeywordFilter#getInstance");
        }
        // The instance is created on the first call, and the same one is returned afterwards.
        if (sUnityPluginKeywordFilter == null) {
            sUnityPluginKeywordFilter = new UnityPluginKeywordFilter();
        }
        return sUnityPluginKeywordFilter;
    }

    public void initialize(Activity activity, String consumerKey, String secret, Map<String, String> options) {
        if (LOG_ENABLE) {
            // The secret is masked in this log. options must be non-null when logging is on,
            // because options.get is called on it.
            Log.d("UnityPluginKeywordFilter", ">> UnityPluginKeywordFiltert#initialize(" + consumerKey + ", " + "****" + ", " + options.get("serverUrlSuffix") + ")");
        }
        // Only the first call initializes. Later calls keep the existing filter, even with other
        // keys or options.
        if (this.mKeywordFilter == null) {
            KeywordFilter.initialize(activity, consumerKey, secret, options);
            this.mKeywordFilter = KeywordFilter.getInstance();
        }
        if (LOG_ENABLE) {
            Log.d("UnityPluginKeywordFilter", "<< UnityPluginKeywordFilter#initialize");
        }
    }

    public void queryKeywordList() {
        if (LOG_ENABLE) {
            Log.d("UnityPluginKeywordFilter", "UnityPluginKeywordFilter#queryKeywordList");
        }
        if (this.mKeywordFilter == null) {
            Log.e("UnityPluginKeywordFilter", "KeywordFilter is null.");
            return;
        }
        // The listener carries no data on success, so the Unity message holds null. On error, the
        // code and message are forwarded unchanged.
        this.mKeywordFilter.queryKeywordList(new KeywordFilterListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (UnityPluginKeywordFilter.LOG_ENABLE) {
                    Log.d("UnityPluginKeywordFilter", "queryKeywordList#onSuccess response : null");
                }
                UnityMessageSender.sendSuccessMessage("keywordfilter_updateKeywordList", null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (UnityPluginKeywordFilter.LOG_ENABLE) {
                    Log.d("UnityPluginKeywordFilter", "queryKeywordList#onError response : " + errorMessage);
                }
                UnityMessageSender.sendFailureMessage("keywordfilter_updateKeywordList", errorCode, errorMessage);
            }
        });
    }

    public void setCacheEnabled(boolean enabled) {
        if (LOG_ENABLE) {
            Log.d("UnityPluginKeywordFilter", "UnityPluginKeywordFilter#setCacheEnabled[" + enabled + "]");
        }
        if (this.mKeywordFilter == null) {
            Log.e("UnityPluginKeywordFilter", "KeywordFilter is null.");
        } else {
            this.mKeywordFilter.setCacheEnabled(enabled);
        }
    }

    public void clearCache() {
        if (LOG_ENABLE) {
            Log.d("UnityPluginKeywordFilter", "UnityPluginKeywordFilter#clearCache");
        }
        if (this.mKeywordFilter == null) {
            Log.e("UnityPluginKeywordFilter", "KeywordFilter is null.");
        } else {
            this.mKeywordFilter.clearCache();
        }
    }

    public void filterWithBase64EncodedString(String base64EncodedString) {
        String str = null;
        try {
            // Flag 0 is Base64.DEFAULT, and the decoded bytes are read as UTF-8. On an encoding
            // error nothing is filtered and no message is sent.
            str = new String(Base64.decode(base64EncodedString, 0), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("UnityPluginKeywordFilter", "Convert UTF-8 string error.");
            return;
        }
        filter(str);
    }

    public void filter(String text) {
        if (LOG_ENABLE) {
            Log.d("UnityPluginKeywordFilter", "UnityPluginKeywordFilter#filter[" + text + "]");
        }
        if (this.mKeywordFilter == null) {
            Log.e("UnityPluginKeywordFilter", "KeywordFilter is null.");
        } else {
            this.mKeywordFilter.filter(text, new FilteringResultListener() {
                @Override
                public void onCompleted(int result) {
                    if (UnityPluginKeywordFilter.LOG_ENABLE) {
                        Log.d("UnityPluginKeywordFilter", "queryKeywordList#onCompleted response : " + result);
                    }
                    // The result is wrapped as {"filter_status": result}. If put fails, the empty
                    // object is still sent, so Unity still gets a reply.
                    JSONObject responseJson = new JSONObject();
                    try {
                        responseJson.put("filter_status", result);
                    } catch (JSONException e) {
                        Log.e("UnityPluginKeywordFilter", "Illegal JSON format.");
                    }
                    UnityMessageSender.sendSuccessMessage("keywordfilter_filter", responseJson);
                }
            });
        }
    }

    /**
     * Unlike filter, this answers synchronously. A false result also comes back when the filter
     * was never initialized, so callers cannot tell that case from unrestricted text.
     */
    public boolean isRestricted(String text) {
        if (LOG_ENABLE) {
            Log.d("UnityPluginKeywordFilter", "UnityPluginKeywordFilter#isRestricted" + text);
        }
        if (this.mKeywordFilter != null) {
            return this.mKeywordFilter.isRestricted(text);
        }
        Log.e("UnityPluginKeywordFilter", "KeywordFilter is null.");
        return false;
    }
}
