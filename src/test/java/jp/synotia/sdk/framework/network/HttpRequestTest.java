/*
 * Exercises HttpRequest against a local server on a free port that serves three fixed bodies. The
 * checks cover how GET parameters join the query, the form and multipart POST bodies, and
 * asynchronous loading whose callback is awaited on the main looper. They also cover the error
 * codes given to loader and transport failures, the refusal of a closed response, and replacing or
 * restoring the default factory. Outcome carries a callback's values back to the test.
 */
package jp.synotia.sdk.framework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import jp.synotia.sdk.framework.util.Task;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NoahAdServer;
import testsupport.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private NoahAdServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; server.url builds URLs with the one chosen.
        server = new NoahAdServer(0);
        // UTF-8 bytes, so the string loader must decode UTF-8 to get "héllo" back.
        server.serve("/hello.txt", "text/plain", "héllo".getBytes("UTF-8"));
        server.serve("/obj.json", "application/json", "{\"a\":1}".getBytes());
        server.serve("/list.json", "application/json", "[1,2]".getBytes());
    }

    @After
    public void stop() {
        server.close();
    }

    private static class Outcome<T> {
        /**
         * done is volatile and written last, so once the wait sees it the other three fields are
         * visible to the test thread.
         */
        volatile boolean done;
        HttpResponse response;
        T data;
        Task.ErrorStatus error;
    }

    private <T> Outcome<T> runAsync(HttpRequest req, AbstractContentLoader<T> loader) {
        final Outcome<T> out = new Outcome<T>();
        req.requestAsync(loader, (response, data, error) -> {
            out.response = response;
            out.data = data;
            out.error = error;
            out.done = true;
        });
        MainLooper.idleUntil(() -> out.done);
        return out;
    }

    @Test
    public void getAppendsParamsToTheQueryAndReadsTheBody() throws Exception {
        HttpRequest req = HttpRequestFactory.create(server.url("/hello.txt?x=1"));
        req.addParam("q", "a b");
        req.addHeader("X-Test", "yes");
        HttpResponse resp = req.request();
        assertEquals(200, resp.getStatusCode());
        assertEquals("héllo", resp.getContent(new StringContentLoader()));
        resp.close();
        assertEquals("GET", server.received.get(0).method);
        // Parameters are appended after the existing query with & and encode a space as %20, not
        // +.
        assertEquals("/hello.txt?x=1&q=a%20b", server.received.get(0).uri);
    }

    @Test
    public void postSendsAFormBody() throws Exception {
        HttpRequest req = HttpRequestFactory.create(server.url("/hello.txt"));
        // The method is given in lower case and still sent as POST.
        req.setMethod("post");
        req.addParam("name", "a&b c");
        req.request().close();
        NoahAdServer.Received got = server.received.get(0);
        assertEquals("POST", got.method);
        assertEquals("/hello.txt", got.uri);
        assertTrue(got.contentType.startsWith("application/x-www-form-urlencoded"));
        // The form body is encoded the same way: & becomes %26 and the space %20.
        assertEquals("name=a%26b%20c", got.bodyText());
    }

    @Test
    public void uploadTurnsTheRequestIntoAMultipartPost() throws Exception {
        HttpRequest req = HttpRequestFactory.create(server.url("/hello.txt"));
        req.addParam("k", "v");
        // Adding upload data makes the request a POST without setMethod; only the file name is
        // kept from the path.
        req.addUploadData("file", "/sd/pic.png", new ByteArrayInputStream("DATA".getBytes()), "image/png");
        req.request().close();
        NoahAdServer.Received got = server.received.get(0);
        assertEquals("POST", got.method);
        // The boundary is whatever follows "boundary=", 9 characters, in the content type.
        String boundary = got.contentType.substring(got.contentType.indexOf("boundary=") + 9);
        // Ordinary parameters come as parts before the file, and the body ends with the closing
        // boundary.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nv\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pic.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nDATA\r\n--" + boundary + "--\r\n", got.bodyText());
    }

    @Test
    public void asyncJsonLoaderGivesObjectsAndWrapsArrays() {
        Outcome<JSONObject> obj = runAsync(HttpRequestFactory.create(server.url("/obj.json")), new JsonContentLoader());
        assertNull(obj.error);
        assertEquals(1, obj.data.optInt("a"));
        Outcome<JSONObject> list = runAsync(HttpRequestFactory.create(server.url("/list.json")), new JsonContentLoader());
        // A top-level JSON array is wrapped in an object under the key "array".
        assertEquals(2, list.data.optJSONArray("array").length());
    }

    @Test
    public void loaderErrorsAreRecordedByStatus() {
        // A body that does not parse on a 404 is reported with the HTTP status ...
        Outcome<JSONObject> missing = runAsync(HttpRequestFactory.create(server.url("/none")), new JsonContentLoader());
        assertEquals(404, missing.error.getErrorCode());
        assertNull(missing.data);
        // ... and on a 200 as a parse failure, -2.
        Outcome<JSONObject> text = runAsync(HttpRequestFactory.create(server.url("/hello.txt")), new JsonContentLoader());
        assertEquals(-2, text.error.getErrorCode());
        assertNull(text.data);
        // A server that is not there is a transport failure, also -2, with no response.
        server.close();
        Outcome<String> down = runAsync(HttpRequestFactory.create(server.url("/hello.txt")), new StringContentLoader());
        assertEquals(-2, down.error.getErrorCode());
        assertNull(down.response);
    }

    @Test(expected = IllegalStateException.class)
    public void aClosedResponseRefusesItsContent() throws Exception {
        HttpResponse resp = HttpRequestFactory.create(server.url("/hello.txt")).request();
        resp.close();
        // Reading content after close throws IllegalStateException.
        resp.getContent(new StringContentLoader());
    }

    @Test
    public void factoryRulesAndArgumentChecks() {
        // The default factory is static, so this test puts the built-in one back with null before
        // it ends.
        HttpRequestFactory.setDefaultFactory(new HttpRequestFactory() {
            @Override
            protected HttpRequest createHttpRequest(String url) {
                return new UrlConnectionRequest(url + "?custom");
            }
        });
        assertEquals("u?custom", HttpRequestFactory.create("u").url());
        HttpRequestFactory.setDefaultFactory(null);
        assertEquals("u", HttpRequestFactory.create("u").url());
        HttpRequest req = HttpRequestFactory.create("u");
        // An empty method name and an empty upload field name are both rejected, and so is a null
        // first argument to the two-argument create.
        assertThrows(IllegalArgumentException.class, () -> req.setMethod(""));
        assertThrows(IllegalArgumentException.class, () -> req.addUploadData("", "f", new ByteArrayInputStream(new byte[0]), "t"));
        assertThrows(NullPointerException.class, () -> HttpRequestFactory.create(null, "u"));
    }
}
