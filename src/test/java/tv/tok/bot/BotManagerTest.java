/*
 * Checks how BotManager routes tapped links: a registered TokTvURLHandler is offered each tapped
 * link first, and a link it declines falls back to an ACTION_VIEW activity start. The test builds
 * a TextView whose LinkMovementHandler forwards clicks to BotManager.handleLink, lays it out at a
 * fixed width, and taps near its top-left corner so the first link in the text is hit. The handler
 * records every URL it is offered in seen, in order, so the assertions show which links reached
 * it.
 */
package tv.tok.bot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.tok.TokTvURLHandler;
import tv.tok.text.LinkMovementHandler;

@RunWith(RobolectricTestRunner.class)
public class BotManagerTest {

    @Test
    public void hostHandlerGetsItsLinksAndOthersFallBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> seen = new ArrayList<>();
        BotManager.getInstance().registerHandler(new TokTvURLHandler() {
            @Override
            public boolean handleURL(Context context, String url) {
                seen.add(url);
                return url.startsWith("acme://");
            }
        });

        SpannableString text = new SpannableString("acme://match/7 or https://news.example/a");
        Linkify.addLinks(text, Linkify.ALL);
        BotManager.getInstance().addLinks(text);
        assertEquals(2, text.getSpans(0, text.length(), URLSpan.class).length);

        tap(linkView(activity, text));
        assertEquals("[acme://match/7]", seen.toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // a web link no handler takes opens as a plain link would
        SpannableString web = new SpannableString("https://news.example/a");
        // Only Linkify marks this text; the tap offers the web link to the handler, which declines
        // it.
        Linkify.addLinks(web, Linkify.ALL);
        tap(linkView(activity, web));
        assertEquals("[acme://match/7, https://news.example/a]", seen.toString());
        // Because the handler returned false, the click ends in an ACTION_VIEW intent carrying the
        // URL as its data.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/a", opened.getDataString());
    }

    /**
     * Builds a TextView whose link clicks go through BotManager.handleLink. It is measured and
     * laid out 2000 px wide so the touch at (1,1) falls inside laid-out text.
     */
    private static TextView linkView(Activity activity, SpannableString text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setMovementMethod(new LinkMovementHandler() {
            @Override
            protected boolean onLinkClicked(String url, View v) {
                return BotManager.getInstance().handleLink(v.getContext(), url);
            }
        });
        activity.setContentView(view);
        // Without measure and layout the TextView has no Layout, and the movement method could not
        // map the touch to a character offset.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 2000, view.getMeasuredHeight());
        return view;
    }

    /**
     * Sends a down and then an up at the same point and time, the pair a link span needs to count
     * as a click.
     */
    private static void tap(TextView view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
