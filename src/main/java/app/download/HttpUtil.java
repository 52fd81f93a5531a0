/*
 * Provides HTTP helpers for downloading to a file, fetching response text, posting forms or JSON,
 * uploading multipart files, building cookie headers and creating an Android intent. Downloads
 * write to a randomly named sibling temp file and only replace the target after a complete copy.
 * Text fetches and option downloads turn off automatic redirects and follow up to nine redirect
 * hops themselves, storing cookies from each hop. All cookie work shares one lazily created static
 * CookieManager. Before each connect, sendRequest and writeRequestBody set the TLS socket factory,
 * caching, redirect handling and the optional body.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

public class HttpUtil {
    /**
     * Shared by every request and cookie helper in this class; getCookieManager creates it on
     * first use and getCookieHeader can set it back to null so the next use starts with an empty
     * store.
     */
    private static CookieManager cookieManager;

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        StringBuilder builder = new StringBuilder();
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Uses a four-step cycle by character position: positions 0 to 2 are XORed with a
            // fixed int, and position 3 is bit-inverted; the cast to char keeps only the low 16
            // bits of each result.
            switch (index % 4) {
                case 0:
                    builder.append((char) (chars[index] ^ 0x135408f4));
                    break;
                case 1:
                    builder.append((char) (chars[index] ^ 0xead2b278));
                    break;
                case 2:
                    builder.append((char) (chars[index] ^ 0x485fb7d6));
                    break;
                default:
                    builder.append((char) ~chars[index]);
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Returns 0 after a full download, 1 when an existing file is kept because its length equals
     * the server's content length, and -1 when the connection, temp file or copy fails.
     */
    public static int downloadFile(String url, String file, boolean replaceExisted) {
        int ret = 0;
        FileUtil.prepareFile(file, false);
        File f = new File(file);
        // The random long in the name keeps concurrent downloads into one directory from sharing a
        // temp file, and the target is untouched until the copy completes.
        File f2 = new File(f.getParent() + decode("").intern() + new Random().nextLong() + decode("").intern());
        OutputStream os = null;
        URLConnection connection = null;
        try {
            connection = new URL(normalizeUrl(url)).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // The socket factory has to be set before getContentLength below opens the
                // connection, because it can't be changed on a connected HttpsURLConnection.
                configureSsl((HttpsURLConnection) connection);
            }
            // getContentLength returns -1 when the length is unknown, so an unknown length never
            // matches. Example: a 2048-byte file, a reported length of 2048 and replaceExisted
            // false return 1 without reading the body.
            if (f.exists() && !replaceExisted && connection.getContentLength() == f.length()) {
                // Closing the unread stream releases the connection before returning early.
                connection.getInputStream().close();
                return 1;
            }
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        // connection stays null only if building the URL or opening the connection threw; an
        // IOException after opening falls through, and getInputStream below gets another chance to
        // succeed or fail.
        if (connection == null) {
            return -1;
        }
        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            f2.createNewFile();
        } catch (IOException e4) {
            e4.printStackTrace();
            try {
                is.close();
            } catch (IOException e5) {
                e5.printStackTrace();
            }
            return -1;
        }
        try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            os = new FileOutputStream(f2);
            while (true) {
                int length = is.read(buf);
                if (length == -1) {
                    break;
                }
                os.write(buf, 0, length);
            }
        } catch (IOException e7) {
            e7.printStackTrace();
            try {
                f2.delete();
            } catch (Exception e8) {
                e7.printStackTrace();
            }
            // Marking failure skips the rename below, so a partial copy never replaces the target.
            ret = -1;
        } finally {
            try {
                os.close();
            } catch (IOException e9) {
                e9.printStackTrace();
            }
            try {
                is.close();
            } catch (IOException e10) {
                e10.printStackTrace();
            }
        }
        if (ret == 0) {
            // The old target is deleted first because File.renameTo onto an existing file can fail
            // on some platforms.
            if (f.exists()) {
                f.delete();
            }
            try {
                f2.renameTo(f);
            } catch (Exception e11) {
                e11.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Works like downloadFile but with extra headers, an optional form or JSON body, cookies and
     * manual redirects. It returns 0 on a completed download, 1 when the existing file is kept,
     * and -1 on a non-200 final status or any exception.
     */
    public static int downloadFileWithOptions(String url, String file, boolean replaceExisted, String form, String encoding, String cookie, boolean cookiesOn, String headers) {
        FileUtil.prepareFile(file, false);
        File f = new File(file);
        File f2 = new File(f.getParent() + decode("").intern() + new Random().nextLong() + decode("").intern());
        try {
            URL u = new URL(normalizeUrl(url));
            HttpURLConnection hc = openConnection(u);
            if (headers != null) {
                // Each header line is split at its first '=' and both sides are trimmed, so
                // "Accept = text/html" becomes name "Accept" and value "text/html". Lines with no
                // '=' are ignored.
                for (String line : headers.split(decode("").intern())) {
                    int pos = line.indexOf('=');
                    if (pos != -1) {
                        hc.setRequestProperty(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
                    }
                }
            }
            // An explicit cookie string takes precedence, and the stored cookies are added only
            // when no explicit string is given and cookiesOn is true.
            if (cookie != null) {
                hc.setRequestProperty(decode("").intern(), cookie);
            } else if (cookiesOn) {
                applyCookies(hc, u.toURI());
            }
            sendRequest(hc, form, encoding);
            int code = hc.getResponseCode();
            int redirected = 0;
            // Starting from 0 and stopping once redirected exceeds 8, the loop follows at most
            // nine hops. A tenth 3xx leaves code outside 200, so the method returns -1.
            while (code >= 300 && code < 400 && redirected <= 8) {
                // Cookies from every 3xx response are stored even when cookiesOn is false, so
                // later requests can send them.
                getCookieManager().put(u.toURI(), hc.getHeaderFields());
                String loc = hc.getHeaderField(decode("").intern());
                // A 3xx response without the target header ends the loop, and that 3xx code then
                // yields -1.
                if (loc == null) {
                    break;
                }
                u = new URL(normalizeUrl(UrlUtil.resolve(u.toURI(), loc)));
                hc.disconnect();
                hc = openConnection(u);
                applyCookies(hc, u.toURI());
                // Each hop is sent with a null form, so the redirected request carries no body and
                // uses the connection's default method. Headers and the explicit cookie set above
                // aren't repeated; only openConnection's defaults and the stored cookies are sent.
                sendRequest(hc, null, encoding);
                code = hc.getResponseCode();
                redirected++;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                if (cookiesOn) {
                    getCookieManager().put(u.toURI(), hc.getHeaderFields());
                }
                InputStream is = hc.getInputStream();
                // This is the same keep-existing check as in downloadFile, made only after a 200
                // response.
                if (f.exists() && !replaceExisted && hc.getContentLength() == f.length()) {
                    if (is != null) {
                        is.close();
                    }
                    return 1;
                }
                f2.createNewFile();
                byte[] buf = new byte[1024];
                OutputStream os = new FileOutputStream(f2);
                try {
                    while (true) {
                        int length = is.read(buf);
                        if (length == -1) {
                            break;
                        }
                        os.write(buf, 0, length);
                    }
                } finally {
                    is.close();
                    os.close();
                }
                if (f.exists()) {
                    f.delete();
                }
                f2.renameTo(f);
                return 0;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                f2.delete();
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Prepares and connects one request. If form is non-null, it sets output mode and the method
     * from the decoded string, then writes the body as JSON or as key/value lines. With a null
     * form, only the TLS, cache and redirect settings are applied.
     */
    private static void sendRequest(HttpURLConnection h, String form, String encoding) throws IOException {
        if (h instanceof HttpsURLConnection) {
            configureSsl((HttpsURLConnection) h);
        }
        h.setUseCaches(false);
        // Automatic redirects are off so the callers' loops can see each 3xx response and store
        // its cookies.
        h.setInstanceFollowRedirects(false);
        if (form != null) {
            h.setDoOutput(true);
            h.setRequestMethod(decode("").intern());
            boolean json = false;
            String s = form.trim();
            // Looks only at the first non-blank character: "  {\"a\":1}" and "[1,2]" are sent as
            // JSON, while "a=1" is sent as form lines.
            if (s.indexOf('{') == 0 || s.indexOf('[') == 0) {
                json = true;
            }
            String typeName = decode("").intern();
            if (!json) {
                h.setRequestProperty(typeName, decode("").intern());
                OutputStream os = h.getOutputStream();
                String delim = decode("").intern();
                String escaped = decode("").intern();
                // Occurrences of one sequence are swapped for a placeholder before splitting, so
                // they aren't taken as line breaks; each value later swaps the placeholder for a
                // replacement string.
                String[] lines = form.replace(delim, escaped).split(decode("").intern());
                for (int i = 0; i < lines.length; i++) {
                    int pos = lines[i].indexOf(decode("").intern());
                    if (pos != -1) {
                        // Moving one character past the marker's start makes the key end with that
                        // character, and the value holds everything after it.
                        pos++;
                        String replacer = decode("").intern();
                        String key = lines[i].substring(0, pos);
                        String value = lines[i].substring(pos).replace(escaped, replacer);
                        // The first written pair gets no leading '&', and each later pair is
                        // prefixed with one. Keys use the platform default charset, while values
                        // use the caller's encoding without percent-encoding.
                        if (i == 0) {
                            os.write(key.getBytes());
                            os.write(value.getBytes(encoding));
                        } else {
                            os.write('&');
                            os.write(key.getBytes());
                            os.write(value.getBytes(encoding));
                        }
                    }
                }
                os.flush();
                os.close();
            } else {
                h.setRequestProperty(decode("").intern(), encoding);
                h.setRequestProperty(typeName, decode("").intern() + encoding);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(h.getOutputStream(), encoding));
                // println adds a line separator after the JSON text.
                pw.println(form);
                pw.flush();
                pw.close();
            }
        }
        h.connect();
    }

    /**
     * The result depends on the value of u: one fixed string returns every stored cookie, any URI
     * not equal to a second fixed string returns the cookies that match its host, and otherwise
     * the store is discarded and the method returns null.
     */
    public static String getCookieHeader(String u) {
        if (u == null) {
            return null;
        }
        boolean all = u.equals(decode("").intern());
        String semicolon = decode("").intern();
        String valueSeparator = decode("").intern();
        String header = decode("").intern();
        if (all) {
            for (HttpCookie c : getCookieManager().getCookieStore().getCookies()) {
                header = header + c.getName() + valueSeparator + c.getValue() + semicolon;
            }
            return header;
        }
        if (!u.equals(decode("").intern())) {
            try {
                URI uri = new URI(u);
                CookieStore cookieStore = getCookieManager().getCookieStore();
                // A URI without a host makes getHost return null, and the resulting exception is
                // caught, so the method returns null.
                String host = uri.getHost().toLowerCase();
                for (HttpCookie c : cookieStore.getCookies()) {
                    String domain = c.getDomain().toLowerCase();
                    if ((domain.startsWith(decode("").intern()) && domain.indexOf('.') == 0 && ('.' + host).endsWith(domain))
                            || ('.' + host).endsWith('.' + domain)) {
                        header = header + c.getName() + valueSeparator + c.getValue() + semicolon;
                    }
                }
                return header;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Dropping the manager means the next getCookieManager call creates a new, empty store.
        cookieManager = null;
        return null;
    }

    public static String fetchText(String u, String form, String encoding) {
        // Only this method substitutes a default when encoding is null; the other fetch methods
        // pass encoding through unchanged.
        String charset = encoding == null ? decode("").intern() : encoding;
        try {
            URL url = new URL(normalizeUrl(u));
            // With cookiesOn false, cookies are stored only from redirect responses, not from the
            // final 200 response.
            return readResponse(url, openConnection(url), form, charset, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String fetchTextWithHeader(String u, String form, String encoding, String cookie) {
        try {
            URL url = new URL(normalizeUrl(u));
            HttpURLConnection c = openConnection(url);
            // Both timeouts are in milliseconds, so connecting and each read may wait up to 20
            // seconds.
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            if (cookie != null) {
                c.setRequestProperty(decode("").intern(), cookie);
            }
            return readResponse(url, c, form, encoding, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String fetchTextWithCookies(String u, String form, String encoding, String cookie, boolean cookiesOn) {
        try {
            URL url = new URL(normalizeUrl(u));
            HttpURLConnection c = openConnection(url);
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            if (cookie != null) {
                c.setRequestProperty(decode("").intern(), cookie);
            } else if (cookiesOn) {
                applyCookies(c, url.toURI());
            }
            return readResponse(url, c, form, encoding, false, cookiesOn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like fetchTextWithCookies, plus caller timeouts, extra header lines and an optional
     * HTTP proxy given as "host" or "host:port".
     */
    public static String fetchTextViaProxy(String u, String form, String encoding, String cookie, boolean cookiesOn, String headers, int connectTimeOut, int readTimeOut, String proxyHost) {
        try {
            URL url = new URL(normalizeUrl(u));
            HttpURLConnection c = null;
            if (proxyHost == null) {
                c = (HttpURLConnection) url.openConnection();
            } else {
                String hname = proxyHost;
                int port = 80;
                int k = hname.indexOf(':');
                if (k != -1) {
                    hname = proxyHost.substring(0, k);
                    port = Integer.parseInt(proxyHost.substring(k + 1));
                }
                c = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hname, port)));
            }
            // These two properties are the same ones openConnection sets, because this method
            // opens the connection itself to use the proxy.
            c.setRequestProperty(decode("").intern(), decode("").intern());
            c.setRequestProperty(decode("").intern(), decode("").intern());
            c.setConnectTimeout(connectTimeOut);
            c.setReadTimeout(readTimeOut);
            // Header lines are applied after the defaults, so a line with the same name replaces a
            // default value.
            if (headers != null) {
                for (String line : headers.split(decode("").intern())) {
                    int pos = line.indexOf('=');
                    if (pos != -1) {
                        c.setRequestProperty(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
                    }
                }
            }
            if (cookie != null) {
                c.setRequestProperty(decode("").intern(), cookie);
            } else if (cookiesOn) {
                applyCookies(c, url.toURI());
            }
            return readResponse(url, c, form, encoding, false, cookiesOn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one header value from the stored cookies that match the URI and sets it on the
     * connection. Any exception, for example a URI with no host, is printed, and no cookie
     * property is set.
     */
    public static void applyCookies(HttpURLConnection connection, URI uri) {
        try {
            CookieStore cookieStore = getCookieManager().getCookieStore();
            String cookiestr = decode("").intern();
            String host = uri.getHost().toLowerCase();
            for (HttpCookie c : cookieStore.getCookies()) {
                String domain = c.getDomain().toLowerCase();
                // A cookie is sent only if three things hold: its domain matches the host as in
                // getCookieHeader, the URI path followed by '/' starts with the cookie path, and
                // it isn't a secure cookie on a plain connection. Example: path "/app" matches URI
                // paths "/app" and "/app/x" through "/app/" and "/app/x/".
                if (((domain.startsWith(decode("").intern()) && domain.indexOf('.') == 0 && ('.' + host).endsWith(domain))
                        || ('.' + host).endsWith('.' + domain)) && (uri.getPath() + '/').startsWith(c.getPath())
                        && (!c.getSecure() || connection instanceof HttpsURLConnection)) {
                    cookiestr = cookiestr + c.getName() + decode("").intern() + c.getValue() + decode("").intern();
                }
            }
            // The property is set only when the built string isn't empty, so no empty cookie
            // header is sent.
            if (cookiestr.length() > 0) {
                connection.setRequestProperty(decode("").intern(), cookiestr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request and follows redirects, then reads the whole 200 response body as text in
     * the given encoding. It returns null for any other final status or on any exception.
     */
    private static String readResponse(URL u, HttpURLConnection h, String form, String encoding, boolean autoEncode, boolean cookiesOn) {
        StringBuffer output = null;
        try {
            writeRequestBody(h, form, encoding, autoEncode);
            int code = h.getResponseCode();
            int redirected = 0;
            URL u2 = u;
            // Like downloadFileWithOptions, it follows at most nine hops. Each hop opens a new
            // connection through openConnection, so the caller's headers, explicit cookie,
            // timeouts and proxy don't carry over; only the default properties and the stored
            // cookies do.
            while (code >= 300 && code < 400 && redirected <= 8) {
                getCookieManager().put(u2.toURI(), h.getHeaderFields());
                String loc = h.getHeaderField(decode("").intern());
                if (loc == null) {
                    break;
                }
                URL u3 = new URL(normalizeUrl(UrlUtil.resolve(u2.toURI(), loc)));
                h.disconnect();
                h = openConnection(u3);
                applyCookies(h, u3.toURI());
                // The form isn't re-sent, so the redirected request has no body.
                writeRequestBody(h, null, encoding, false);
                code = h.getResponseCode();
                redirected++;
                u2 = u3;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                if (cookiesOn) {
                    getCookieManager().put(u2.toURI(), h.getHeaderFields());
                }
                InputStream is = h.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, encoding);
                BufferedReader br = new BufferedReader(isr);
                output = new StringBuffer();
                char[] b = new char[512];
                try {
                    while (true) {
                        int n = br.read(b);
                        // Reading stops when read returns -1 at end of stream. Checking <= 0 also
                        // stops on a zero-length read.
                        if (n <= 0) {
                            break;
                        }
                        output.append(b, 0, n);
                    }
                } finally {
                    is.close();
                    isr.close();
                    br.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            output = null;
        }
        return output == null ? null : output.toString();
    }

    /**
     * The same as sendRequest, plus autoEncode: when true, each value is run through
     * FormEncoder.encode and the whole body is written as one string in the platform default
     * charset.
     */
    private static void writeRequestBody(HttpURLConnection h, String form, String encoding, boolean autoEncode) throws IOException {
        if (h instanceof HttpsURLConnection) {
            configureSsl((HttpsURLConnection) h);
        }
        h.setUseCaches(false);
        h.setInstanceFollowRedirects(false);
        if (form != null) {
            h.setDoOutput(true);
            h.setRequestMethod(decode("").intern());
            boolean json = false;
            String s = form.trim();
            if (s.indexOf('{') == 0 || s.indexOf('[') == 0) {
                json = true;
            }
            String ctype = decode("").intern();
            if (!json) {
                h.setRequestProperty(ctype, decode("").intern());
                OutputStream os = h.getOutputStream();
                String delim = decode("").intern();
                String escaped = decode("").intern();
                String separator = decode("").intern();
                String[] lines = form.replace(delim, escaped).split(separator);
                String sign = decode("").intern();
                if (autoEncode) {
                    StringBuffer ostr = new StringBuffer();
                    for (int i = 0; i < lines.length; i++) {
                        int pos = lines[i].indexOf(sign);
                        if (pos != -1) {
                            if (i == 0) {
                                ostr.append(lines[i].substring(0, pos + 1));
                            } else {
                                ostr.append('&').append(lines[i].substring(0, pos + 1));
                            }
                            // Before encoding, the placeholder is turned back into the split
                            // separator, so escaped separators reach the server as encoded text
                            // inside the value.
                            ostr.append(FormEncoder.encode(lines[i].substring(pos + 1).replace(escaped, separator)));
                        }
                    }
                    os.write(ostr.toString().getBytes());
                } else {
                    // With autoEncode false, values are written raw in the given encoding, exactly
                    // as in sendRequest.
                    for (int i2 = 0; i2 < lines.length; i2++) {
                        int pos2 = lines[i2].indexOf(sign);
                        if (pos2 != -1) {
                            String replacer = decode("").intern();
                            String key = lines[i2].substring(0, pos2 + 1);
                            String value = lines[i2].substring(pos2 + 1).replace(escaped, replacer);
                            if (i2 == 0) {
                                os.write(key.getBytes());
                                os.write(value.getBytes(encoding));
                            } else {
                                os.write('&');
                                os.write(key.getBytes());
                                os.write(value.getBytes(encoding));
                            }
                        }
                    }
                }
                os.flush();
                os.close();
            } else {
                h.setRequestProperty(decode("").intern(), encoding);
                h.setRequestProperty(ctype, decode("").intern() + encoding);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(h.getOutputStream(), encoding));
                pw.println(form);
                pw.flush();
                pw.close();
            }
        }
        h.connect();
    }

    /**
     * Every request path and every redirect hop uses this method, so the two fixed request
     * properties are always present.
     */
    private static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection hc = (HttpURLConnection) url.openConnection();
        hc.setRequestProperty(decode("").intern(), decode("").intern());
        hc.setRequestProperty(decode("").intern(), decode("").intern());
        return hc;
    }

    /**
     * Uploads without any extra request headers.
     */
    public static String uploadFiles(Context cx, String u, String form, String files, String encoding) {
        return uploadMultipart(cx, u, form, files, encoding, null);
    }

    /**
     * Sends form fields and files as one multipart POST and returns the response lines joined
     * without line breaks. It returns null if the setup or the writes throw, for example when form
     * is null.
     */
    public static String uploadMultipart(Context cx, String u, String form, String files, String encoding, String params) {
        String result;
        String splitter = decode("").intern();
        String escaped = decode("").intern();
        String boundary = decode("").intern();
        String quoteEnd = decode("").intern();
        String disposition = decode("").intern();
        String lineEnd = decode("").intern();
        String twoHyphens = decode("").intern();
        HttpURLConnection connection;
        DataOutputStream dos;
        InputStream is;
        BufferedReader reader;
        try {
            connection = (HttpURLConnection) new URL(normalizeUrl(u)).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(decode("").intern());
            connection.setRequestProperty(decode("").intern(), decode("").intern());
            connection.setRequestProperty(decode("").intern(), encoding);
            connection.setRequestProperty(decode("").intern(), decode("").intern() + boundary);
            if (params != null) {
                for (String line : params.split(decode("").intern())) {
                    int pos = line.indexOf('=');
                    if (pos != -1) {
                        connection.setRequestProperty(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
                    }
                }
            }
            dos = new DataOutputStream(connection.getOutputStream());
            // Each form line containing the marker becomes one part. The text before the marker is
            // the field name, and the rest is the value in the caller's encoding, with the
            // placeholder turned back into the separator.
            for (String pairStr : form.replace(decode("").intern(), escaped).split(splitter)) {
                int pos2 = pairStr.indexOf(decode("").intern());
                if (pos2 != -1) {
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes(disposition + pairStr.substring(0, pos2) + quoteEnd + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.write(pairStr.substring(pos2 + 1).replace(escaped, splitter).getBytes(encoding));
                    dos.writeBytes(lineEnd);
                }
            }
            // The delimiter for the first file part is written here unconditionally, and later
            // file parts write their own delimiter once started is true.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // Files are separated by '|'. Each entry is either a path or "label\npath", where the
            // label is the part name.
            String[] postPaths = StringUtil.split(files, '|');
            // Entries without their own label use a name chosen by whether more than one file is
            // listed.
            String firstLabel = postPaths.length > 1 ? decode("").intern() : decode("").intern();
            boolean started = false;
            for (String s : postPaths) {
                String fileName = s;
                int j = s.indexOf('\n');
                String label;
                if (j != -1) {
                    fileName = s.substring(j + 1).trim();
                    label = s.substring(0, j).trim();
                } else {
                    label = firstLabel;
                }
                File p = new File(PathUtil.resolvePath(cx, fileName));
                // Paths that resolve to no existing file are skipped without error.
                if (p.exists()) {
                    if (started) {
                        dos.writeBytes(twoHyphens + boundary + lineEnd);
                    }
                    dos.write((disposition + label + decode("").intern() + p.getName() + quoteEnd + lineEnd
                            + decode("").intern() + MimeUtil.getMimeType(p) + lineEnd).getBytes(encoding));
                    dos.writeBytes(lineEnd);
                    FileInputStream fis = new FileInputStream(p);
                    byte[] buf = new byte[8192];
                    try {
                        while (true) {
                            int length = fis.read(buf);
                            if (length == -1) {
                                break;
                            }
                            dos.write(buf, 0, length);
                        }
                    } finally {
                        fis.close();
                    }
                    dos.writeBytes(lineEnd);
                    started = true;
                }
            }
            // The closing delimiter is the boundary with the trailing marker added. It ends the
            // body before the response is read.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            is = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is, encoding));
            result = decode("").intern();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // readLine drops line terminators, so a response of "a\nb" becomes "ab".
                result = result + line;
            }
            dos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Creates the manager on first use and accepts cookies from any domain, so the put calls in
     * the redirect loops store every cookie they receive.
     */
    private static CookieManager getCookieManager() {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    private static String normalizeUrl(String urlstr) {
        // Two string replacements are applied in order, and the second sees the output of the
        // first.
        return urlstr.replace(decode("").intern(), decode("").intern()).replace(decode("").intern(), decode("").intern());
    }

    /**
     * With a null Context, returns a bare intent carrying only the action and data. Otherwise it
     * reuses the launch intent of the first listed package that has one, so that package's
     * component stays targeted, and adds a category. If no package has a launch intent, it returns
     * a plain intent with the action.
     */
    public static Intent createShareIntent(Context cx, String content) {
        String action = decode("").intern();
        if (cx == null) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setData(UriUtil.toUri(cx, content));
            return intent;
        }
        String[] pkgs = decode("").intern().split(decode("").intern());
        PackageManager packageManager = cx.getPackageManager();
        Intent intent = null;
        for (String pkg : pkgs) {
            intent = packageManager.getLaunchIntentForPackage(pkg);
            if (intent != null) {
                break;
            }
        }
        if (intent != null) {
            intent.setAction(action);
            intent.addCategory(decode("").intern());
        } else {
            intent = new Intent();
            intent.setAction(action);
        }
        intent.setData(UriUtil.toUri(cx, content));
        return intent;
    }

    /**
     * Builds a new SSLContext for each connection. The empty KeyManager array means no client
     * certificate is offered. If building the context fails, the exception is printed and the
     * connection keeps its default socket factory.
     */
    private static void configureSsl(HttpsURLConnection conn) {
        try {
            SSLContext sc = SSLContext.getInstance(decode("").intern());
            // Null trust managers keep the platform's default certificate checks.
            sc.init(new KeyManager[0], null, new SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
