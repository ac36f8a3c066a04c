/*
 * Makes an inflated layout drift and gently pulse in size by running three endless, independent
 * loops: one on the left margin, one on the top margin and one on scale. Each loop leg picks a
 * random distance and duration. When a leg ends normally, its LoopingAnimatorListener starts the
 * next leg in the opposite direction. start() records the resting margins that every leg is
 * measured from; stop() clears the running flag and cancels what the animators list tracks. The
 * flag and the list are shared with the listeners and guarded by the list's monitor.
 */
package tv.tok.ui.conference;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;

class FloatingView extends FrameLayout
{
    /**
     * Read by every leg's end callback; while false, an ended leg does not schedule the next one.
     */
    private boolean running = false;

    /**
     * Resting margins captured by start(); each leg targets one of these plus or minus a random
     * distance, so the drift stays centred on them.
     */
    private int startX;
    private int startY;

    /**
     * Animators between their start and their end or cancel callbacks, so stop() can reach them.
     */
    final private List<Animator> animators = new ArrayList<Animator>();

    public FloatingView(Context context, int layoutId)
    {
        super(context);

        LayoutInflater.from(context).inflate(layoutId, this, true);
    }

    /**
     * Base listener for one loop leg: it keeps the animator in the owner's list for its lifetime
     * and, when the leg ends while running, calls onFinished to start the next leg.
     */
    private abstract class LoopingAnimatorListener implements Animator.AnimatorListener
    {
        final FloatingView owner;

        private LoopingAnimatorListener()
        {
            this.owner = FloatingView.this;
        }

        @Override
        public void onAnimationStart(Animator animation)
        {
            synchronized (owner.animators) {
                owner.animators.add(animation);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            synchronized (owner.animators) {
                // Cancelling also delivers an end callback; stop() clears running before
                // cancelling, so a cancelled leg gets here but does not restart.
                owner.animators.remove(animation);
                if (owner.running) {
                    onFinished();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            synchronized (owner.animators) {
                owner.animators.remove(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }

        public abstract void onFinished();
    }

    private void animateLeft(final boolean forward)
    {
        final Resources resources = getResources();
        final float myDistanceMin = resources.getDimension(R.dimen.toktv_videoconference_float_min);
        final float myDistanceMax = resources.getDimension(R.dimen.toktv_videoconference_float_max);
        // Uniform in [min, max): with a min of 4 px, a max of 12 px and Math.random() at 0.5, the
        // leg moves 8 px from the resting margin.
        final float myDistance = myDistanceMin + (float) ((myDistanceMax - myDistanceMin) * Math.random());
        // 1500 to 2499 ms, since floor(random * 1000) is 0 to 999.
        final long duration = 1500L + (long) Math.floor(Math.random() * 1000L);

        // Starts from the current margin so each leg continues from where the last stopped; with
        // startX 100 and a distance of 8, a forward leg targets 92 and the following one targets
        // 100 plus its own new distance.
        final ValueAnimator animator = ValueAnimator.ofFloat(
                ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin,
                ((float) startX) + (forward ? -myDistance : myDistance)
        );
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                if (animation.isRunning()) {
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    // The layout params are fetched, changed and set back so the parent lays the
                    // view out again at the new margin.
                    params.leftMargin = Math.round((Float) animation.getAnimatedValue());
                    setLayoutParams(params);
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(new LoopingAnimatorListener()
        {
            @Override
            public void onFinished()
            {
                animateLeft(!forward);
            }
        });
        animator.start();
    }

    private void animateTop(final boolean forward)
    {
        final Resources resources = getResources();
        final float myDistanceMin = resources.getDimension(R.dimen.toktv_videoconference_float_min);
        final float myDistanceMax = resources.getDimension(R.dimen.toktv_videoconference_float_max);
        final float myDistance = myDistanceMin + (float) ((myDistanceMax - myDistanceMin) * Math.random());
        final long duration = 1500L + (long) Math.floor(Math.random() * 1000L);

        // Same scheme as animateLeft, on the top margin around startY.
        final ValueAnimator animator = ValueAnimator.ofFloat(
                ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin,
                ((float) startY) + (forward ? -myDistance : myDistance)
        );
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                if (animation.isRunning()) {
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    params.topMargin = Math.round((Float) animation.getAnimatedValue());
                    setLayoutParams(params);
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(new LoopingAnimatorListener()
        {
            @Override
            public void onFinished()
            {
                animateTop(!forward);
            }
        });
        animator.start();
    }

    private void animateScale(final boolean forward)
    {
        // Between 0.005 and 0.025, so forward legs end between 0.975 and 0.995 and backward legs
        // between 1.005 and 1.025.
        final float scaleAmount = (float) (Math.random() * 0.02f) + 0.005f;
        final long duration = 1500L + (long) Math.floor(Math.random() * 1000L);

        final List<Animator> list = new ArrayList<Animator>();
        list.add(ObjectAnimator.ofFloat(this, "scaleX", getScaleX(), 1.0f + (forward ? -scaleAmount : scaleAmount)));
        list.add(ObjectAnimator.ofFloat(this, "scaleY", getScaleY(), 1.0f + (forward ? -scaleAmount : scaleAmount)));

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(list);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(duration);
        // The listener is on the set, so the set, not its two children, is what stop() cancels.
        animatorSet.addListener(new LoopingAnimatorListener()
        {
            @Override
            public void onFinished()
            {
                animateScale(!forward);
            }
        });
        animatorSet.start();
    }

    public void start()
    {
        synchronized (animators) {
            if (!running) {
                running = true;

                // The view must already carry MarginLayoutParams, or this cast throws.
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
                startX = params.leftMargin;
                startY = params.topMargin;

                animateLeft(true);
                animateTop(true);
                animateScale(true);
            }
        }
    }

    public void stop()
    {
        synchronized (animators) {
            if (running) {
                running = false;
                // Each pass removes the entry before cancelling it, so the callbacks' own removal
                // finds nothing and the loop ends when the list is empty.
                while (animators.size() > 0) {
                    animators.remove(0).cancel();
                }
            }
        }
    }
}
