/*
 * Null-tolerant string checks and conversions, plus text clean-up helpers. The cases covered are
 * single-line sanitising, completing URLs without a scheme, and rendering HTML text; the emptiness
 * checks are reused by the others.
 */
package tv.tok.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim removes every character at or below a space, so "  \t" counts as blank.
        return s == null || s.trim().length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String safeTrim(String s) {
        return s == null ? null : s.trim();
    }

    public static boolean isValidEmail(String s) {
        // Blank input is rejected before the pattern is run, so null never reaches the matcher.
        return !isBlank(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isValidPassword(String s) {
        // Any non-empty string passes; no length or content rule is applied.
        return !isEmpty(s);
    }

    /**
     * Single-line form of a text: control characters and runs of white space become one space.
     */
    public static String sanitize(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        // The flag delays the separator until the next visible character, so leading and trailing
        // runs vanish: "  a\n\tb  " becomes "a b".
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                space = true;
            } else {
                if (space && sb.length() > 0)
                    sb.append(' ');
                space = false;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Absolute URL for a link that may lack its scheme: "//host/x" and "host/x" get https.
     */
    public static String toUrl(String s) {
        // Trims first; null, empty or all-space input returns null.
        s = emptyToNull(safeTrim(s));
        if (s == null)
            return null;
        if (s.startsWith("//"))
            return "https:" + s;
        if (s.startsWith("/") || s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            return s;
        return "https://" + s;
    }

    public static String toDisplayText(String s) {
        // Tags are dropped and entities decoded, leaving plain text.
        return formatText(s).toString();
    }

    public static CharSequence formatText(String s) {
        if (s == null)
            return "";
        Spanned spanned;
        // FROM_HTML_MODE_LEGACY matches what the one-argument fromHtml did on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        else
            spanned = Html.fromHtml(s);
        return spanned;
    }
}
