/*
 * Tests HttpUtil's download, text fetch, cookie, proxy and share-intent helpers against a
 * MockWebServer, with a fresh server per test on a free local port. Responses are queued with
 * enqueue and served in order. takeRequest hands back the recorded requests in the same order, so
 * tests can check the headers or request lines that were sent. Files go into a TemporaryFolder.
 * The download results are checked as codes: 0 for a written file, 1 for a kept one and -1 for a
 * failure.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The cookie store is static and shared: each test uses cookie names of its own.
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Takes the oldest request not yet taken, so calls must follow request order.
     */
    private String headersOfNextRequest() throws Exception {
        return server.takeRequest().getHeaders().toString();
    }

    @Test
    public void downloadFileMakesFoldersAndWritesFile() throws Exception {
        server.enqueue(new MockResponse().setBody("file body"));
        File f = new File(folder.getRoot(), "a/b/file.txt");
        // The a/b folders don't exist yet, so the download must create them.
        assertEquals(0, HttpUtil.downloadFile(url("/file.txt"), f.getPath(), false));
        assertEquals("file body", read(f));
    }

    @Test
    public void downloadFileKeepsSameLengthFileUnlessReplaced() throws Exception {
        File f = folder.newFile("same.txt");
        Files.write(f.toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setBody("abcde"));
        // The old file has the same five-byte length and replacement is off, so 1 is returned and
        // the old content stays.
        assertEquals(1, HttpUtil.downloadFile(url("/same"), f.getPath(), false));
        assertEquals("12345", read(f));
        server.enqueue(new MockResponse().setBody("abcde"));
        // With replacement on, the same response overwrites the file and 0 is returned.
        assertEquals(0, HttpUtil.downloadFile(url("/same"), f.getPath(), true));
        assertEquals("abcde", read(f));
    }

    @Test
    public void downloadFileFromUnreachableUrlFails() throws Exception {
        // Starting and then stopping a server leaves a local port with nothing listening, so the
        // connection is refused.
        MockWebServer closed = new MockWebServer();
        closed.start(InetAddress.getByName("127.0.0.1"), 0);
        int port = closed.getPort();
        closed.shutdown();
        File f = new File(folder.getRoot(), "none.txt");
        assertEquals(-1, HttpUtil.downloadFile("http://127.0.0.1:" + port + "/none", f.getPath(), false));
        // A failed connection leaves no file behind.
        assertFalse(f.exists());
    }

    @Test
    public void downloadFileWithOptionsStoresCookiesAndFailsOnError() throws Exception {
        server.enqueue(new MockResponse().setBody("options body").addHeader("Set-Cookie", "dl2name=dl2value"));
        File f = new File(folder.getRoot(), "opt/file.txt");
        assertEquals(0, HttpUtil.downloadFileWithOptions(url("/opt"), f.getPath(), false, null, "UTF-8", null, true, null));
        assertEquals("options body", read(f));
        // The Set-Cookie header from the download response is now in the shared store for this
        // host.
        String stored = HttpUtil.getCookieHeader(url("/"));
        assertTrue(stored.contains("dl2name") && stored.contains("dl2value"));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        File missing = new File(folder.getRoot(), "opt/missing.txt");
        // A 404 counts as a failure even though it carries a body, and no file is created.
        assertEquals(-1, HttpUtil.downloadFileWithOptions(url("/missing"), missing.getPath(), false, null, "UTF-8", null, true, null));
        assertFalse(missing.exists());

        // An empty file is no reason to skip the download, even before the body arrives.
        File empty = folder.newFile("empty.txt");
        server.enqueue(new MockResponse().setBody("late body").setBodyDelay(300, TimeUnit.MILLISECONDS));
        assertEquals(0, HttpUtil.downloadFileWithOptions(url("/late"), empty.getPath(), false, null, "UTF-8", null, false, null));
        assertEquals("late body", read(empty));
    }

    @Test
    public void getCookieHeaderGivesCookiesOfTheHost() throws Exception {
        // A null URL gives null rather than an exception.
        assertNull(HttpUtil.getCookieHeader(null));
        server.enqueue(new MockResponse().setBody("ok").addHeader("Set-Cookie", "ck3name=ck3value"));
        HttpUtil.fetchTextWithCookies(url("/set"), null, "UTF-8", null, true);
        String own = HttpUtil.getCookieHeader(url("/"));
        assertTrue(own.contains("ck3name") && own.contains("ck3value"));
        assertFalse(HttpUtil.getCookieHeader("http://other.test/").contains("ck3name"));
    }

    @Test
    public void fetchTextDecodesBodyOrGivesNullOnFailure() throws Exception {
        // The body is raw ISO-8859-1 bytes, with é as one byte, so it decodes correctly only
        // through the charset argument.
        server.enqueue(new MockResponse().setBody(new Buffer().write("café".getBytes(StandardCharsets.ISO_8859_1))));
        assertEquals("café", HttpUtil.fetchText(url("/text"), null, "ISO-8859-1"));
        // A 500 status gives null.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertNull(HttpUtil.fetchText(url("/error"), null, "UTF-8"));
        // Sends 1000 characters in 100-byte chunks and cuts the connection mid-body: the partial
        // text is discarded and null is returned.
        server.enqueue(new MockResponse().setChunkedBody("0123456789".repeat(100), 100)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertNull(HttpUtil.fetchText(url("/cut"), null, "UTF-8"));
    }

    @Test
    public void fetchTextWithHeaderSendsCookie() throws Exception {
        server.enqueue(new MockResponse().setBody("with header"));
        assertEquals("with header", HttpUtil.fetchTextWithHeader(url("/h"), null, "UTF-8", "k5=v5"));
        // The fourth argument goes out in the request headers.
        assertTrue(headersOfNextRequest().contains("k5=v5"));
    }

    @Test
    public void fetchTextWithCookiesStoresAndSendsCookies() throws Exception {
        server.enqueue(new MockResponse().setBody("first").addHeader("Set-Cookie", "c6name=c6value"));
        server.enqueue(new MockResponse().setBody("second"));
        assertEquals("first", HttpUtil.fetchTextWithCookies(url("/one"), null, "UTF-8", null, true));
        // The first request goes out before the cookie is set, so it carries none; the second
        // carries the stored one.
        assertFalse(headersOfNextRequest().contains("c6name"));
        assertEquals("second", HttpUtil.fetchTextWithCookies(url("/two"), null, "UTF-8", null, true));
        String sent = headersOfNextRequest();
        assertTrue(sent.contains("c6name") && sent.contains("c6value"));
    }

    @Test
    public void fetchTextViaProxyGoesThroughTheProxyOrDirect() throws Exception {
        server.enqueue(new MockResponse().setBody("proxied"));
        String proxy = "127.0.0.1:" + server.getPort();
        // The proxy is given as host:port. A request through an HTTP proxy carries the absolute
        // URL in its request line, so download.test is never looked up, and the mock server
        // answers as the proxy.
        assertEquals("proxied", HttpUtil.fetchTextViaProxy("http://download.test/page", null, "UTF-8", null, false, null, 5000, 5000, proxy));
        assertEquals("GET http://download.test/page HTTP/1.1", server.takeRequest().getRequestLine());

        server.enqueue(new MockResponse().setBody("direct"));
        // With a null proxy the client connects directly, and the request line holds only the
        // path.
        assertEquals("direct", HttpUtil.fetchTextViaProxy(url("/direct"), null, "UTF-8", null, false, null, 5000, 5000, null));
        assertEquals("GET /direct HTTP/1.1", server.takeRequest().getRequestLine());
    }

    /**
     * openConnection does not connect, so the request properties can be read after applyCookies
     * without sending any request.
     */
    private static String cookiesFor(String uri) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        HttpUtil.applyCookies(c, new URI(uri));
        return c.getRequestProperties().toString();
    }

    @Test
    public void applyCookiesSetsOnlyCookiesOfTheHost() throws Exception {
        // Sets three cookies: one for this host only, one for the example.test domain under /a,
        // and one marked Secure.
        server.enqueue(new MockResponse().setBody("set").addHeader("Set-Cookie", "ck8name=ck8value")
                .addHeader("Set-Cookie", "ck8dom=ck8domvalue; Domain=example.test; Path=/a")
                .addHeader("Set-Cookie", "ck8sec=ck8secvalue; Secure"));
        HttpUtil.fetchTextWithCookies(url("/set"), null, "UTF-8", null, true);
        // Consumes the /set request so that headersOfNextRequest sees /apply.
        server.takeRequest();
        // Each round sends the same request to the local server but picks cookies for the given
        // host; only the local host's cookie should go out.
        for (String host : new String[] {url("/"), "http://other.test/"}) {
            server.enqueue(new MockResponse().setBody("ok"));
            HttpURLConnection c = (HttpURLConnection) new URL(url("/apply")).openConnection();
            HttpUtil.applyCookies(c, new URI(host));
            // Reading the status code makes the request actually go out.
            assertEquals(200, c.getResponseCode());
            c.disconnect();
            assertEquals(host.startsWith("http://127.0.0.1"), headersOfNextRequest().contains("ck8value"));
        }
        // Only the domain and its subdomains, under the cookie's path; secure cookies over https alone.
        assertTrue(cookiesFor("http://www.example.test/a/x").contains("ck8domvalue"));
        assertFalse(cookiesFor("http://badexample.test/a/x").contains("ck8domvalue"));
        assertFalse(cookiesFor("http://www.example.test/b").contains("ck8domvalue"));
        // The local URL is plain http, so the Secure cookie is withheld.
        assertFalse(cookiesFor(url("/")).contains("ck8secvalue"));
        // getCookieHeader also refuses a host that merely ends with the domain text.
        assertFalse(HttpUtil.getCookieHeader("http://badexample.test/a/x").contains("ck8domvalue"));
    }

    @Test
    public void createShareIntentCarriesContentAsUri() {
        // With a scheme, the content is used as the Uri even without a Context.
        Intent plain = HttpUtil.createShareIntent(null, "http://example.test/page.html");
        assertEquals(Uri.parse("http://example.test/page.html"), plain.getData());
        Context cx = RuntimeEnvironment.getApplication();
        // A relative path is resolved under the app's files folder.
        Intent local = HttpUtil.createShareIntent(cx, "docs/note.txt");
        assertEquals(Uri.fromFile(new File(cx.getFilesDir(), "docs/note.txt")), local.getData());
    }
}
