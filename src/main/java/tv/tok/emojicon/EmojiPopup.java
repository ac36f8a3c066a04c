/*
 * Builds a bottom-anchored popup with a backspace key above an emoji grid and forwards taps to
 * whichever listeners are set. setSizeForSoftKeyboard registers a layout listener that measures
 * the keyboard from the window's visible frame. That listener resizes the popup to match and flips
 * keyboardOpen, telling the KeyboardListener once per change. showAtBottomPending defers showing
 * until the listener sees the keyboard, and dismiss cancels that deferral. Without
 * setSizeForSoftKeyboard, keyboardOpen stays false and a pending show never fires.
 */
package tv.tok.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import tv.tok.emojicon.emoji.Emojicon;

/**
 * The emoji picker shown over the soft keyboard's place at the bottom of rootView, with a
 * backspace key. setSizeForSoftKeyboard makes it follow the keyboard's height and report the
 * keyboard opening and closing.
 */
public class EmojiPopup extends PopupWindow {

    public interface KeyboardListener {
        void onKeyboardOpen(int keyboardHeight);

        void onKeyboardClose();
    }

    public interface OnBackspaceClickedListener {
        void onBackspaceClicked(View view);
    }

    /**
     * Height used before any keyboard is measured; at density 2 this is 520 px.
     */
    private static final int DEFAULT_HEIGHT_DP = 260;
    /**
     * A gap below the visible frame of up to 100 dp counts as no keyboard; at density 2 the gap
     * must exceed 200 px.
     */
    private static final int MIN_KEYBOARD_DP = 100;

    private final View rootView;
    private final float density;
    private boolean keyboardOpen;
    /**
     * Set when a show is requested while the keyboard is closed; the layout listener performs the
     * show, and showAtBottom clears the flag.
     */
    private boolean pendingOpen;
    private KeyboardListener keyboardListener;
    private EmojiconsFragment.OnEmojiconClickedListener emojiconClickedListener;
    private OnBackspaceClickedListener backspaceClickedListener;

    public EmojiPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.density = context.getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF2F2F2);

        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backspace.setGravity(Gravity.CENTER);
        // This is 8 dp in pixels; the backspace key gets twice this as horizontal padding.
        int pad = Math.round(8 * density);
        backspace.setPadding(pad * 2, pad, pad * 2, pad);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceClickedListener != null) {
                    backspaceClickedListener.onBackspaceClicked(v);
                }
            }
        });
        LinearLayout.LayoutParams backspaceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backspaceParams.gravity = Gravity.END;
        content.addView(backspace, backspaceParams);

        // With height 0 and weight 1, the grid fills whatever height the popup leaves after the
        // backspace row.
        content.addView(EmojiconsFragment.createGrid(context, new EmojiconsFragment.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (emojiconClickedListener != null) {
                    emojiconClickedListener.onEmojiconClicked(emojicon);
                }
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(content);
        // Starts at full width and the default height until the keyboard's real height is known.
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(DEFAULT_HEIGHT_DP * density));
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconsFragment.OnEmojiconClickedListener listener) {
        this.emojiconClickedListener = listener;
    }

    public void setOnBackspaceClickedListener(OnBackspaceClickedListener listener) {
        this.backspaceClickedListener = listener;
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        // Cleared first so that later layout passes do not try to show the popup again.
        pendingOpen = false;
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup as soon as the keyboard is open.
     */
    public void showAtBottomPending() {
        if (keyboardOpen) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    @Override
    public void dismiss() {
        // Cancels a deferred show so that a later keyboard opening does not bring the popup back
        // after it was dismissed.
        pendingOpen = false;
        super.dismiss();
    }

    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                // Window height minus the bottom of the visible area. For example, with a 1920 px
                // root and a visible bottom of 1100, the keyboard is 820 px.
                int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
                if (keyboardHeight > MIN_KEYBOARD_DP * density) {
                    // Resized on every qualifying pass, so the popup follows keyboard height
                    // changes while the keyboard stays open.
                    setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
                    // The listener hears about an opening only on the change from closed to open,
                    // not on every layout pass.
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardOpen(keyboardHeight);
                        }
                    }
                    // Checked on every open pass; because showAtBottom clears the flag, the
                    // deferred show runs once.
                    if (pendingOpen) {
                        showAtBottom();
                    }
                } else if (keyboardOpen) {
                    // Closing is reported only if the keyboard was open, so each close is reported
                    // once.
                    keyboardOpen = false;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    private void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }
}
