// Stand-in for the AltBeacon library: the called members only. Expands an Eddystone-URL frame's
// compressed URL (scheme byte, then text with one-byte expansions).
package org.altbeacon.beacon.utils;

public class UrlBeaconUrlCompressor {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    public static String uncompress(byte[] compressed) {
        if (compressed == null || compressed.length == 0 || (compressed[0] & 0xff) >= SCHEMES.length) {
            return null;
        }
        StringBuilder url = new StringBuilder(SCHEMES[compressed[0] & 0xff]);
        for (int i = 1; i < compressed.length; i++) {
            int b = compressed[i] & 0xff;
            if (b < EXPANSIONS.length) {
                url.append(EXPANSIONS[b]);
            } else {
                url.append((char) b);
            }
        }
        return url.toString();
    }
}
