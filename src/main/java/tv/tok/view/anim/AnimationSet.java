/*
 * Counts members as they finish. start() sets the count to the number of animations and installs
 * one shared hook on each through its setHook field. The hook counts down and calls the listener
 * at zero, whether the animations finished or were cancelled.
 */
package tv.tok.view.anim;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its animations together; the listener hears once all of them have finished.
 */
public class AnimationSet {

    public interface Listener {
        void onAnimationEnd(AnimationSet set);
    }

    private final List<Animator2> animations = new ArrayList<>();
    private Listener listener;
    private int running;

    public AnimationSet add(Animator2 animation) {
        animations.add(animation);
        return this;
    }

    public AnimationSet setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        running = animations.size();
        // An empty set finishes at once and calls the listener before start returns.
        if (running == 0) {
            if (listener != null)
                listener.onAnimationEnd(this);
            return;
        }
        Animator2.OnAnimationFinished hook = new Animator2.OnAnimationFinished() {
            @Override
            public void onFinished(Animator2 animator, boolean cancelled) {
                // Unhooked so that a later run of this animation outside the set does not count
                // down again.
                animator.setHook = null;
                if (--running == 0 && listener != null)
                    listener.onAnimationEnd(AnimationSet.this);
            }
        };
        for (Animator2 a : animations)
            a.setHook = hook;
        // Starting over a copy keeps the loop intact if a callback fired during a start adds to
        // the set.
        for (Animator2 a : new ArrayList<>(animations))
            a.start();
    }
}
