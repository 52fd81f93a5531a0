package app.download;

import java.net.URI;

class UrlUtil {
    // Resolves a redirect's location against the current URL.
    static String resolve(URI base, String location) {
        return base.resolve(location).toString();
    }
}
