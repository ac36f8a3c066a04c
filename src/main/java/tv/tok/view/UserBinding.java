/*
 * Ties one user to a render callback. setUser swaps the user and renders at once; attach and
 * detach register and unregister a listener with UserManager only while attached. Updates from
 * that listener are moved to the main looper before they re-render.
 */
package tv.tok.view;

import android.os.Handler;
import android.os.Looper;

import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * A view's user: followed for changes while the view is attached, rendered again on each one.
 */
class UserBinding {

    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Runnable render;
    User user;
    private boolean attached;

    private final UserManager.UserListener userListener = new UserManager.UserListener() {
        @Override
        public void onUserUpdated(final User updated) {
            // The listener may be called on any thread, so the check and the render are posted to
            // the main looper; the equals check drops an update for a user who was replaced while
            // the post was pending.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (user != null && user.equals(updated)) {
                        user = updated;
                        render.run();
                    }
                }
            });
        }
    };

    UserBinding(Runnable render) {
        this.render = render;
    }

    void setUser(User user) {
        // Only an attached binding holds a registration, so a detached one has nothing to remove;
        // the render below still runs while detached.
        if (attached && this.user != null)
            UserManager.removeListener(this.user, userListener);
        this.user = user;
        if (attached && user != null)
            UserManager.addListener(user, userListener);
        render.run();
    }

    void attach() {
        attached = true;
        if (user != null)
            UserManager.addListener(user, userListener);
    }

    void detach() {
        attached = false;
        if (user != null)
            UserManager.removeListener(user, userListener);
    }
}
