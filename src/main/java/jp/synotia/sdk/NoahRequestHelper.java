/*
 * Builds and sends signed form POST reports to the Noah server. getInstance keeps one helper per
 * process, built from the first context it gets; later contexts are ignored, and the three string
 * resources are read only once. Each report method collects its parameters in a TreeMap. post then
 * adds app_id and timestamp, signs the sorted map and adds the signature. It sends the request
 * through the shared HttpRequestFactory and returns the response from request().
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import jp.synotia.sdk.framework.network.HttpRequest;
import jp.synotia.sdk.framework.network.HttpRequestFactory;
import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.util.Crypt;

/**
 * Requests to the Noah server, made with the SDK's own HTTP framework. The server address, the
 * app id and the signing key are the host's string resources jp_synotia_sdk_server_url,
 * jp_synotia_sdk_app_id and jp_synotia_sdk_secret_key.
 * <p>
 * A report is a form POST whose parameters, with app_id and timestamp added, are signed: signature
 * is the hex HMAC-SHA256, under the key, of "key=value" pairs in key order joined by "&amp;".
 */
public class NoahRequestHelper {

    private static NoahRequestHelper instance = null;

    /**
     * One factory serves all requests from this helper; requestGet takes a factory from its caller
     * instead.
     */
    private final HttpRequestFactory client = new HttpRequestFactory();

    private final String serverUrl;

    private final String appId;

    private final String secretKey;

    private NoahRequestHelper(Context context) {
        serverUrl = setting(context, "jp_synotia_sdk_server_url");
        appId = setting(context, "jp_synotia_sdk_app_id");
        secretKey = setting(context, "jp_synotia_sdk_secret_key");
    }

    private static String setting(Context context, String name) {
        // An unknown name gives id 0, and getString(0) throws Resources.NotFoundException, so a
        // missing resource fails construction.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }

    public static synchronized NoahRequestHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NoahRequestHelper(context);
        }
        return instance;
    }

    public HttpRequestFactory getClient() {
        return client;
    }

    public static HttpResponse requestGet(HttpRequestFactory client, String url) throws IOException {
        return HttpRequestFactory.create(client, url).request();
    }

    public HttpResponse sendVideoComplete(String gameUserId, String videoId, String uid)
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        // A TreeMap keeps keys sorted, which sign relies on. String.valueOf turns a null id into
        // the text "null" rather than failing.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("game_user_id", String.valueOf(gameUserId));
        params.put("video_id", String.valueOf(videoId));
        params.put("uid", String.valueOf(uid));
        return post("/video/complete", params);
    }

    public HttpResponse sendVideoStop(String gameUserId, String videoId, String position, String duration,
            String uid) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("game_user_id", String.valueOf(gameUserId));
        params.put("video_id", String.valueOf(videoId));
        // Unlike the ids, position and duration go in as given.
        params.put("position", position);
        params.put("duration", duration);
        params.put("uid", String.valueOf(uid));
        return post("/video/stop", params);
    }

    private HttpResponse post(String path, Map<String, String> params)
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        params.put("app_id", appId);
        // Seconds, not milliseconds: 12345 ms becomes "12".
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // sign runs before signature is put, so the signed text covers app_id and timestamp but
        // not the signature itself.
        params.put("signature", sign(params, secretKey));

        HttpRequest request = HttpRequestFactory.create(client, serverUrl + path);
        request.setMethod("POST");
        request.addParams(params);
        return request.request();
    }

    /**
     * The map must iterate in key order. For {a=1, b=2} the signed text is "a=1&b=2"; values are
     * not URL-encoded in it.
     */
    static String sign(Map<String, String> sortedParams, String key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Charset utf8 = Charset.forName("UTF-8");
        StringBuilder hex = new StringBuilder();
        // Each byte of the MAC becomes two lowercase hex digits.
        for (byte b : Crypt.hmacSha256(text.toString().getBytes(utf8), key.getBytes(utf8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
