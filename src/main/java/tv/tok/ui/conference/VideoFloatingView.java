/*
 * Floating bubble that holds a replaceable content view in its container and shows progress on a
 * circular bar. While loading, it shows a loader and pulses the bar's progress color in 500 ms
 * rounds. Each round starts the next one for as long as the loading flag stays true.
 */
package tv.tok.ui.conference;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.view.CircularProgressBar;

class VideoFloatingView extends FloatingView
{
    private FrameLayout container;
    private View content;
    private CircularProgressBar progressBar;

    private View loader;

    private int progressColor;
    private int borderColor;

    private boolean loading = false;
    private Animator animator;

    public VideoFloatingView(Context context)
    {
        super(context, R.layout.toktv_activity_videoconference_video);

        container = findViewById(R.id.toktv_container);
        progressBar = findViewById(R.id.toktv_progress);
        loader = findViewById(R.id.toktv_loader);

        // Captured once, so every pulse goes from the original progress color to the border color
        // and back.
        progressColor = progressBar.getProgressColor();
        borderColor = progressBar.getBorderColor();
    }

    private void startLoadingAnimation()
    {
        if (animator != null) {
            animator.end();
            animator = null;
        }

        // Three keyframes make each round end on its starting color; ArgbEvaluator blends each
        // channel rather than the packed int.
        final ObjectAnimator colorAnimator = ObjectAnimator.ofInt(progressBar, "progressColor", progressColor, borderColor, progressColor);
        colorAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Once setLoading(false) clears the flag, the current round finishes and no
                // further one starts.
                if (loading) {
                    startLoadingAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnimator.setDuration(500);
        colorAnimator.start();
    }

    private void stopLoadingAnimation()
    {
        if (animator != null) {
            animator.end();
            animator = null;
        }
    }

    public void setContent(View view)
    {
        // Setting the same view again does nothing; null removes the current content and leaves
        // the container empty.
        if (view == content) {
            return;
        } else if (content != null) {
            container.removeView(content);
        }
        content = view;
        if (content != null) {
            // addView throws IllegalStateException for a view that still has a parent, so it is
            // detached first.
            final ViewParent parent = content.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(content);
            }
            container.addView(content);
        }
    }

    public void setProgress(float value)
    {
        progressBar.setProgress(value);
    }

    public void setLoading(boolean show)
    {
        // Acts only on a change, so repeated true calls never start a second pulse loop.
        if (show != loading) {
            loading = show;
            if (show) {
                loader.setVisibility(VISIBLE);
                startLoadingAnimation();
            } else {
                // INVISIBLE keeps the loader's space in the layout, unlike GONE.
                loader.setVisibility(INVISIBLE);
                stopLoadingAnimation();
            }
        }
    }
}
