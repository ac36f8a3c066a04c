/*
 * Drives FadeOut, FadeIn, TranslateAnimation and AnimationSet on bare views. Robolectric's main
 * looper is advanced by a second so the animations can end, then visibility, alpha, translation
 * and the finish callbacks are checked.
 */
package tv.tok.view.anim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the overlay panel and the chat editors rest on: animations finish on the main looper,
 * a finished fade-out hides the view, a cancelled one leaves it shown, and a set reports once all
 * its animations are done.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {

    /**
     * There is one entry per finish callback, in order: true for cancelled, false for run to the
     * end.
     */
    private final List<Boolean> finished = new ArrayList<>();
    private final Animator2.OnAnimationFinished record = new Animator2.OnAnimationFinished() {
        @Override
        public void onFinished(Animator2 animator, boolean cancelled) {
            finished.add(cancelled);
        }
    };

    private static View view() {
        return new View(RuntimeEnvironment.getApplication());
    }

    private static void runFor(long millis) {
        // The looper clock is advanced without any real waiting, and the tasks due within millis
        // are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fadeOutHidesTheViewAtFullAlpha() {
        View v = view();
        FadeOut.create(v, null, record).start();
        runFor(1000);
        assertEquals(View.INVISIBLE, v.getVisibility());
        // Hiding leaves alpha restored to 1, not at 0.
        assertEquals(1.0f, v.getAlpha(), 0.0f);
        assertEquals(List.of(false), finished);
    }

    @Test
    public void cancelledFadeOutLeavesTheViewShown() {
        View v = view();
        Animator2 fade = FadeOut.create(v, null, record);
        fade.start();
        // The fade is cancelled right after start, before the looper has run any frame.
        fade.cancel();
        runFor(1000);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(1.0f, v.getAlpha(), 0.0f);
        assertEquals(List.of(true), finished);
    }

    @Test
    public void fadeInCancelsAFadeOutStillRunningOnTheSameView() {
        View v = view();
        FadeOut.create(v, null, record).start();
        // The fade-in starts while the fade-out is still pending because the looper has not been
        // advanced, so the expected list is the fade-out cancelled, then the fade-in finished.
        FadeIn.create(v, null, record).start();
        runFor(1000);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(1.0f, v.getAlpha(), 0.0f);
        assertEquals(List.of(true, false), finished);
    }

    @Test
    public void setReportsOnceAfterAllItsAnimations() {
        View hidden = view();
        // The view starts invisible so the check after start shows that FadeIn makes it visible at
        // once, not when it ends.
        hidden.setVisibility(View.INVISIBLE);
        View moved = view();
        final List<AnimationSet> ends = new ArrayList<>();
        AnimationSet set = new AnimationSet();
        set.add(FadeIn.of(hidden).setDuration(100));
        set.add(new TranslateAnimation(moved, 40.0f, -20.0f).setDuration(400));
        set.setListener(new AnimationSet.Listener() {
            @Override
            public void onAnimationEnd(AnimationSet s) {
                ends.add(s);
            }
        });
        set.start();
        // Right after start, hidden is already visible and no end has been reported, though the
        // looper has run nothing yet.
        assertEquals(View.VISIBLE, hidden.getVisibility());
        assertEquals(0, ends.size());
        runFor(1000);
        // Exactly one end is reported, after the 400 ms translation, not one per animation.
        assertEquals(List.of(set), ends);
        assertEquals(40.0f, moved.getTranslationX(), 0.0f);
        assertEquals(-20.0f, moved.getTranslationY(), 0.0f);
    }
}
