package tv.tok;

import android.content.Context;

/**
 * Registered through TokTv.addURLHandler; returns true when it handled the link.
 */
public interface TokTvURLHandler {
    boolean handleURL(Context context, String url);
}
