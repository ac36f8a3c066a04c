package tv.tok.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Shows a user's display name and follows changes to it while attached.
 */
public class UserDisplayNameView extends android.widget.TextView {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private User user;
    private boolean attached;

    private final UserManager.UserListener userListener = new UserManager.UserListener() {
        @Override
        public void onUserUpdated(final User updated) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (user != null && user.equals(updated)) {
                        user = updated;
                        render();
                    }
                }
            });
        }
    };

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
        if (attached && this.user != null)
            UserManager.removeListener(this.user, userListener);
        this.user = user;
        if (attached && user != null)
            UserManager.addListener(user, userListener);
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (user != null)
            UserManager.addListener(user, userListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        if (user != null)
            UserManager.removeListener(user, userListener);
        super.onDetachedFromWindow();
    }

    private void render() {
        String name = user != null ? user.getDisplayName() : null;
        setText(name != null ? name : "");
    }
}
