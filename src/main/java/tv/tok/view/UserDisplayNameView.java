/*
 * Renders the bound user's display name as the view's text through a UserBinding, which re-renders
 * on each update. The binding is attached and detached together with the window, so the view
 * listens for changes only while it is attached.
 */
package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.tok.user.User;

/**
 * Shows a user's display name and follows changes to it while attached.
 */
public class UserDisplayNameView extends android.widget.TextView {

    private final UserBinding binding = new UserBinding(new Runnable() {
        @Override
        public void run() {
            render();
        }
    });

    public UserDisplayNameView(Context context) {
        super(context);
    }

    public UserDisplayNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserDisplayNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUser(User user) {
        binding.setUser(user);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        binding.attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaches before the superclass tears down, mirroring attach, which runs after the
        // superclass has set up.
        binding.detach();
        super.onDetachedFromWindow();
    }

    private void render() {
        // A null user or a null name both render as empty text, so a reused view does not keep the
        // previous name.
        String name = binding.user != null ? binding.user.getDisplayName() : null;
        setText(name != null ? name : "");
    }
}
