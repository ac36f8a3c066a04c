package tv.tok.bot;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.tok.TokTvURLHandler;

/**
 * Links in bot messages and ads go to the host's URL handlers first, in the order they were added.
 */
public class BotManager {

    private static final String TAG = "TokTv.BotManager";
    private static final Pattern SCHEME_LINK = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s]+");

    private static BotManager instance;

    private final List<TokTvURLHandler> handlers = new ArrayList<>();

    public static synchronized BotManager getInstance() {
        if (instance == null) {
            instance = new BotManager();
        }
        return instance;
    }

    public synchronized void registerHandler(TokTvURLHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /**
     * Makes links of any scheme clickable, such as the host's own app links, where no link is yet.
     */
    public void addLinks(SpannableString text) {
        Matcher matcher = SCHEME_LINK.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (text.getSpans(start, end, URLSpan.class).length == 0) {
                text.setSpan(new URLSpan(matcher.group()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * True when a host handler took the link; false leaves it to the caller.
     */
    public boolean handleLink(Context context, String url) {
        if (url == null) {
            return false;
        }
        List<TokTvURLHandler> current;
        synchronized (this) {
            current = new ArrayList<>(handlers);
        }
        for (TokTvURLHandler handler : current) {
            try {
                if (handler.handleURL(context, url)) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "URL handler failed on " + url, e);
            }
        }
        return false;
    }
}
