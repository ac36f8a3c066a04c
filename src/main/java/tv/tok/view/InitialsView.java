package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Shows up to two capital initials of a name, e.g. "Anna Maria Rossi" gives "AR".
 */
public class InitialsView extends android.widget.TextView {

    public InitialsView(Context context) {
        super(context);
    }

    public InitialsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InitialsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInitials(String initials) {
        setText(initials == null ? "" : initials);
    }

    public void setInitialsFrom(String name) {
        setInitials(initialsOf(name));
    }

    static String initialsOf(String name) {
        if (name == null)
            return "";
        String[] words = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        if (words.length > 0 && words[0].length() > 0)
            sb.appendCodePoint(words[0].codePointAt(0));
        if (words.length > 1)
            sb.appendCodePoint(words[words.length - 1].codePointAt(0));
        return sb.toString().toUpperCase(Locale.getDefault());
    }
}
