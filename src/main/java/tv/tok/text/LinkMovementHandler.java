/*
 * Intercepts only ACTION_UP over a URLSpan; other actions, taps with no span and other
 * ClickableSpan kinds go to LinkMovementMethod. The tap point is moved into layout coordinates,
 * mapped to a line and a character offset, and the spans at that offset are looked up.
 */
package tv.tok.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Hands a tapped link to onLinkClicked; a link it does not handle opens as a plain URLSpan would.
 */
public abstract class LinkMovementHandler extends LinkMovementMethod {

    protected abstract boolean onLinkClicked(String url, View view);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Removes padding and adds scroll: a tap at x 50 with left padding 16 and scroll 0 becomes
        // layout x 34.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        // Only the first span found at the offset is considered.
        if (spans.length == 0 || !(spans[0] instanceof URLSpan)) {
            return super.onTouchEvent(widget, buffer, event);
        }
        URLSpan span = (URLSpan) spans[0];
        // A subclass returns true to consume the link; false lets the span open the URL itself.
        // The event counts as handled either way.
        if (!onLinkClicked(span.getURL(), widget)) {
            span.onClick(widget);
        }
        return true;
    }
}
