/*
 * Static string helpers: concatenation and StringBuilder shortcuts, plus mappings between small
 * integer codes and the names of enum-like values. For unknown codes, name lookups either throw
 * NullPointerException through throw null or return the text "null". The parse methods invert some
 * of them and throw on null or unrecognized names.
 */
package app.util;

import android.util.Log;

import androidx.fragment.app.Fragment;

public final class Texts {
    public static String concatFive(String a0, String a1, String a2, String a3, String a4) { return a0 + a1 + a2 + a3 + a4; }
    public static StringBuilder buildQuintuple(String p0, String p1, String p2, String p3, String p4) { return new StringBuilder().append(p0).append(p1).append(p2).append(p3).append(p4); }
    public static String concatFour(String a0, String a1, String a2, String a3) { return a0 + a1 + a2 + a3; }
    public static String concatThree(String a0, String a1, String a2) { return a0 + a1 + a2; }
    public static String concatTwo(String a, String b) { return a + b; }
    /**
     * The fragment is joined through its toString, so a null fragment contributes "null".
     */
    public static String concatFragment(String a, Fragment f, String b) { return a + f + b; }
    public static StringBuilder buildPair(String p0, String p1) { return new StringBuilder().append(p0).append(p1); }
    /**
     * The third argument is the log tag, and the code is appended right after the message with no
     * separator: "code " and 5 log "code 5".
     */
    public static void logWarningWithCode(String m, int i, String t) { Log.w(t, m + i); }
    /**
     * Codes outside the listed cases throw NullPointerException here and in the other methods
     * using throw null, unlike the lookups that return "null".
     */
    public static String transportName(int t) { switch (t) { case 1: return "rest"; case 2: return "cds"; default: throw null; } }
    public static String flavorName(int f) { switch (f) { case 1: return "garsavia_standard"; case 2: return "garsavia_hls"; case 3: return "garsavia_gtv"; case 4: return "chromecast"; default: throw null; } }
    public static StringBuilder newBuilderWith(String s) { StringBuilder b = new StringBuilder(); b.append(s); return b; }
    public static StringBuilder buildMixedFive(String a, int b, String c, int d, String e) { StringBuilder sb = new StringBuilder(); sb.append(a); sb.append(b); sb.append(c); sb.append(d); sb.append(e); return sb; }
    /**
     * Shifts by o, scales by s, then offsets by f; for example, v 5, o 1, s 2 and f 3 give (5 - 1)
     * * 2 + 3 = 11.
     */
    public static float scaleFloat(float v, float o, float s, float f) { return ((v - o) * s) + f; }
    public static String contentTypeName(int c) { switch (c) { case 1: return "MOVIE"; case 2: return "EPISODE"; case 3: return "UNKNOWN"; default: throw null; } }
    /**
     * Inverse of contentTypeName: the three names map to 1 to 3; null throws NullPointerException
     * and any other name throws IllegalArgumentException.
     */
    public static int parseContentType(String s) { if (s == null) { throw new NullPointerException("Name is null"); } if (s.equals("MOVIE")) { return 1; } if (s.equals("EPISODE")) { return 2; } if (!s.equals("UNKNOWN")) { throw new IllegalArgumentException("No enum constant com.garsavia.serviio.cds.model.CDSVideoItem.ContentType.".concat(s)); } return 3; }
    public static String licenseTypeName(int l) { switch (l) { case 1: return "NONE"; case 2: return "NORMAL"; case 3: return "UNLIMITED"; case 4: return "BETA"; case 5: return "EVALUATION"; case 6: return "UNKNOWN"; default: throw null; } }
    public static String browseFlagName(int f) { switch (f) { case 1: return "BrowseDirectChildren"; case 2: return "BrowseMetadata"; default: return "null"; } }
    public static String productNameStrict(int p) { switch (p) { case 1: return "STANDARD"; case 2: return "ENHANCED"; case 3: return "GTV"; case 4: return "CHROMECAST"; default: throw null; } }
    public static String mediaTypeName(int m) { switch (m) { case 1: return "AUDIO"; case 2: return "IMAGE"; case 3: return "VIDEO"; default: return "null"; } }
    public static String productName(int p) { switch (p) { case 1: return "STANDARD"; case 2: return "ENHANCED"; case 3: return "GTV"; case 4: return "CHROMECAST"; default: return "null"; } }
    /**
     * FREE gives 1 and PRO gives 2; null or any other name throws, as in the other parsers.
     */
    public static int parseEdition(String s) { if (s == null) { throw new NullPointerException("Name is null"); } if (s.equals("FREE")) { return 1; } if (!s.equals("PRO")) { throw new IllegalArgumentException("No enum constant com.garsavia.serviio.configuration.model.ApplicationResponse.Edition.".concat(s)); } return 2; }
    public static String browseFilterName(int f) { switch (f) { case 1: return "all"; case 2: return "containers"; case 3: return "items"; default: return "null"; } }
    public static String onlineDbName(int o) { switch (o) { case 1: return "IMDB"; case 2: return "TMDB"; case 3: return "TVDB"; default: return "null"; } }
    /**
     * Only codes 1 and 2 have ports; 2 yields the same number that Server uses as its default
     * port.
     */
    public static int portForProtocol(int p) { switch (p) { case 1: return 23423; case 2: return 23424; default: throw null; } }
    /**
     * Inverse of onlineDbName, although onlineDbName returns "null" for unknown codes where this
     * method throws.
     */
    public static int parseOnlineDb(String s) { if (s == null) { throw new NullPointerException("Name is null"); } if (s.equals("IMDB")) { return 1; } if (s.equals("TMDB")) { return 2; } if (!s.equals("TVDB")) { throw new IllegalArgumentException("No enum constant com.garsavia.serviio.cds.model.CDSVideoItem.OnlineDb.".concat(s)); } return 3; }
    public static String concatStringIntStringInt(String a, int b, String c, int d) { return a + b + c + d; }
    /**
     * The product is divided before c is added, with integer truncation: v 7, a 3, b 2 and c 1
     * give 21 / 2 = 10, then 11. A zero b throws ArithmeticException.
     */
    public static int scaleInt(int v, int a, int b, int c) { return ((v * a) / b) + c; }
    /**
     * Appends to the given builder, which therefore changes, then returns the whole builder as a
     * string.
     */
    public static String appendTwo(StringBuilder b, String x, String y) { b.append(x); b.append(y); return b.toString(); }
    public static String concatStringInt(String s, int i) { return s + i; }
    /**
     * Inverse of licenseTypeName: NONE through UNKNOWN map to 1 through 6.
     */
    public static int parseLicenseType(String s) { if (s == null) { throw new NullPointerException("Name is null"); } if (s.equals("NONE")) { return 1; } if (s.equals("NORMAL")) { return 2; } if (s.equals("UNLIMITED")) { return 3; } if (s.equals("BETA")) { return 4; } if (s.equals("EVALUATION")) { return 5; } if (!s.equals("UNKNOWN")) { throw new IllegalArgumentException("No enum constant com.garsavia.serviio.configuration.model.ApplicationResponse.License.LicenseType.".concat(s)); } return 6; }
}
