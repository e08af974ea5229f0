/*
 * Decides per request whether a bundled asset may answer it. It returns a relative asset path, or
 * null to send the request to the network. Offline, it serves most GET paths that look plain.
 * Online, it serves only the two scripts and the stylesheet, and only when they are versioned.
 */
package local.im.mobile;

final class BundledAssetPolicy {
    private BundledAssetPolicy() {}

    // Maps a request to a bundled asset path, or null when it must go to the network.
    static String file(boolean bundleReady, boolean offline, boolean secure, String method, String path, String query, String buildVersion) {
        if (!bundleReady || !secure || !"GET".equals(method) || path == null) return null;
        if (offline) {
            if ("/".equals(path)) return "index.html";
            if ("/sw.js".equals(path)) return null;
            if (("/app.js".equals(path) || "/app.css".equals(path) || "/appearance.js".equals(path))
                    && !("v=" + buildVersion).equals(query)) return null;
            if (path.startsWith("/api/") || path.contains("..") || !path.matches("/[A-Za-z0-9_./-]+")) return null;
            return path.substring(1);
        }
        // Online, a bundled asset is served only for a query of exactly v= plus fourteen lowercase
        // hex digits, such as v=0123456789abcd.
        if (buildVersion != null && buildVersion.matches("[a-f0-9]{14}") && ("v=" + buildVersion).equals(query)) {
            if (("/app.js".equals(path) || "/app.css".equals(path) || "/appearance.js".equals(path)))
                return path.substring(1);
        }
        return null;
    }
}
