/*
 * Shows the sounds as a rotating 3D ring of icons that the user drags, flings or taps to pick and
 * play a sound. The outer view measures an inner wheel at a fixed 500 by 190 size, scales its
 * drawing to the available width and shrinks touches by the same factor, so all wheel geometry and
 * hit testing work in that fixed space. The wheel keeps a current index and an angular offset;
 * during gestures rotate() moves both, and each layout pass re-places five items from them. Snap
 * and Fling are posted runnables that feed rotate() frame by frame and finish through
 * snapTo(current), which reports the selected sound once the offset reaches zero.
 */
package tv.tok.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.R;
import tv.tok.util.ColorResolver;
import tv.tok.conference.ConferenceManager;
import tv.tok.analytics.Analytics;
import tv.tok.onboarding.ActionLogger;
import tv.tok.onboarding.HighlightView;
import tv.tok.onboarding.OnboardingManager;
import tv.tok.sound.SoundPlayer;
import tv.tok.sound.SoundRegistry;
import tv.tok.sound.SoundRegistry.Sound;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

public class Carousel extends ViewGroup {

    /**
     * Receives selection, play, tap and touch notifications; null means nothing is sent, and every
     * call site checks for it.
     */
    private Listener listener = null;

    private Wheel wheel;
    /**
     * Ratio of this view's width to the wheel's fixed measured width, set in onMeasure and used
     * both to draw the wheel enlarged and to shrink incoming touch coordinates.
     */
    private float scale;

    public Carousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Carousel(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Static transformations must be enabled for getChildStaticTransformation to be consulted,
        // and clipping is off so the wheel, laid out at its unscaled size, can draw beyond its own
        // bounds once enlarged.
        setStaticTransformationsEnabled(true);
        setClipChildren(false);
        wheel = new Wheel(context);
        addView(wheel);
   }
    
    /**
     * onSoundSelected fires after setSounds and whenever a snap settles on an item, onSoundPlayed
     * after a tap on the front item starts playback, onGroupTap for a tap on the group photo, and
     * onTouchIntercepted when this view intercepts a touch.
     */
    public interface Listener {
        void onTouchIntercepted();
        void onSoundSelected(SoundRegistry.Sound sound);
        void onSoundPlayed(SoundRegistry.Sound sound);
        void onGroupTap();
    }
    
    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The wheel always reports 500 by 190, so only the width of the incoming specs is used.
        // Example: a width of 1000 gives scale 2 and a height of round(190 × 2) = 380.
        wheel.measure(widthSpec, heightSpec);
        int desiredWidth = View.MeasureSpec.getSize(widthSpec);
        scale = (float) desiredWidth / wheel.getMeasuredWidth();
        int desiredHeight = Math.round(wheel.getMeasuredHeight() * scale);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wheel keeps its unscaled size at the origin; enlargement happens only in
        // getChildStaticTransformation, so positions inside the wheel stay in the 500 by 190
        // space.
        int w = wheel.getMeasuredWidth();
        int h = wheel.getMeasuredHeight();
        wheel.layout(0, 0, w, h);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transformation) {
        transformation.clear();
        transformation.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = transformation.getMatrix();
        // Scaling about the origin matches the wheel being laid out at (0, 0), so its top left
        // corner stays in place.
        matrix.setScale(scale, scale);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The event is converted in place into wheel coordinates by dividing by scale; with scale
        // 2 a touch at x 600 reaches the wheel as x 300. Returning true keeps the rest of the
        // gesture coming here.
        Matrix forward = new Matrix();
        forward.setScale(1 / scale, 1 / scale);
        e.transform(forward);
        wheel.onTouchEvent(e);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (listener != null) {
            listener.onTouchIntercepted();
        }
        // Returning true takes every gesture away from normal child dispatch, so the wheel only
        // sees the events forwarded by onTouchEvent above.
        return true;
    }

    /**
     * Holds the sound items and the rotation state. current is the index shown at the front and
     * offset the angle by which the ring is turned past it, kept within half a slot step, one step
     * being 1.0471976 radians, a sixth of a turn.
     */
    private class Wheel extends ViewGroup implements SoundRegistry.SoundSource, GestureDetector.OnGestureListener {
        
        private Item[] items;
        private int current = 0;
        /**
         * Index into items of the item under the last down event, or -1 when the touch missed
         * every item.
         */
        private int pressedIndex = -1;
        private float offset = 0;

        /**
         * Wanted highlight state of the front item; gestures switch the visible highlight off and
         * the settle paths restore it from this flag.
         */
        private boolean highlighted;
        private ViewGroup groupPhotoView;
        private Bitmap groupPhoto;
        private HighlightView groupHighlight;
        /**
         * scrolling is set by onScroll and cleared on the up or cancel event; flinging stays set
         * from onFling until the fling animation settles, which tells the up handler not to start
         * a competing snap.
         */
        private boolean scrolling = false;
        private boolean flinging = false;
        private Snap snapper = new Snap();
        private Fling flinger = new Fling();
        private GestureDetector detector;
        /**
         * Reused for every item transform, with save and restore around each use so translations
         * do not accumulate.
         */
        private Camera camera = new Camera();
        /**
         * Whole wheel area, filled in at the end of onLayout and used as the destination rectangle
         * of the background bitmap.
         */
        private RectF bounds;
        private Paint paint;
        /**
         * Shared by every item icon; multiplies the icon pixels by the resolved carousel
         * foreground color.
         */
        private ColorFilter colorFilter;
        
        public Wheel(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            setStaticTransformationsEnabled(true);
            setChildrenDrawingOrderEnabled(true);
            setClipChildren(false);
            detector = new GestureDetector(context, this);
            
            groupPhoto = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.toktv_bg_carousel);
            
            colorFilter = new PorterDuffColorFilter(ColorResolver.resolveColor(this.getContext(), R.color.toktv_carousel_item_fg),
                    PorterDuff.Mode.MULTIPLY);
            
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without attaching; onLayout adds it back as the last child on every pass.
            groupPhotoView = (ViewGroup) inflater.inflate(
                    R.layout.toktv_view_carousel_groupphoto, this, false);
            groupHighlight = groupPhotoView.findViewById(R.id.toktv_item_highlighter);
            
            // Starts empty so layout, touch handling and the runnables can read items.length
            // before setSounds runs.
            items = new Item[0];
            bounds = new RectF();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            
            highlighted = false;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registering while attached lets SoundRegistry deliver sounds through setSounds;
            // unregistering on detach stops deliveries to a detached view.
            SoundRegistry.register(this);
        }
        
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            SoundRegistry.unregister(this);
        }

        @Override
        public void setSounds(SoundRegistry.Sound[] sounds) {
            Context context = getContext();
            items = new Item[sounds.length];
            for (int i = 0; i < sounds.length; i++) {
                items[i] = new Item(context, sounds[i]);
            }
            current = 0;
            if (listener != null && sounds.length > 0) {
                listener.onSoundSelected(sounds[current]);
            }
            invalidate();
            requestLayout();
        }

        private SoundRegistry.Sound getCurrentSound() {
            // Returns null when there are no items or current is negative; rotate() leaves current
            // at -1 when it wraps with an empty items array.
            if (items != null && items.length != 0) {
                if (current < 0) {
                    return null;
                }

                return items[current].getSound();
            }
            return null;
        }
        
        /**
         * Maps any integer, including negatives and values past the end, onto the ring. Example
         * with six items: -1 % 6 is -1, so 6 is added and items[5] is returned; 7 gives items[1].
         */
        private Item itemAt(int i) {
            if (items.length == 0)
                return null;

            int index = i % items.length;
            if (index < 0)
                index += items.length;

            return items[index];
        }

        private void setItemAlpha(Item item, float f) {
            item.setAlpha(f);
        }
        
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Fixed logical size; all geometry below is in these 500 by 190 units and the outer
            // Carousel scales the drawn result.
            setMeasuredDimension(500, Math.round(190f));
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int height = b - t;
            int width = r - l;

            // With the fixed width of 500, radius is 330, items sit on a circle of radius 165, and
            // each item is round(500 × 0.155) = 78 units square.
            float radius = width * 0.66f;
            // Every pass rebuilds the child list, which keeps child order equal to slot order for
            // getChildDrawingOrder and lets setSounds swap items without removing views itself.
            detachAllViewsFromParent();
            float itemDimensions = width * 0.155f;
            int itemWidth = MeasureSpec.makeMeasureSpec(
                    Math.round(itemDimensions),
                    MeasureSpec.EXACTLY);
            int itemHeight = MeasureSpec.makeMeasureSpec(
                    Math.round(itemDimensions),
                    MeasureSpec.EXACTLY);
            // Five of six slots are filled: slots 0 to 2 show current, current+1 and current+2,
            // slots 3 and 4 show current-2 and current-1, so the front item is always child 0.
            int n = 5;

            for (int i = 0; i < n; ++i) {
                int j;
                if (i < (n/2) + 1) j = current+i;
                else j = current-(n-i);
                Item p = itemAt(j);
                // With fewer than five sounds itemAt wraps onto an item already placed in this
                // pass; it keeps its first (frontmost) slot.
                if (p != null && p.getParent() == null) {
                    addViewInLayout(p, -1, generateDefaultLayoutParams());
                    // Only the front slot is marked selected.
                    p.setSelected(i == 0);
                    p.measure(itemWidth, itemHeight);
                    // Each item is laid out at the origin; its visible position comes entirely
                    // from the camera translation in getChildStaticTransformation.
                    p.layout(0, 0, p.getMeasuredWidth(), p.getMeasuredHeight());

                    // lay out p in a circular arrangement, one slot in six left empty
                    int index = i < (n/2) + 1 ? i : i + 1;
                    // Slots map to angle indexes 0, 1, 2, 4 and 5. Example at offset 0: index 1
                    // gives rawX = sin(60°) × 165 ≈ 142.9 and rawZ = (1 − 0.5) × 165 × 0.75 ≈
                    // 61.9, so that item is shifted right and pushed back.
                    float theta = index * 1.0471976f + offset;
                    float rawX = (float) Math.sin(theta) * radius/2.f;
                    float rawZ = (1.f - (float) Math.cos(theta)) * radius/2.f * 0.75f;
                    float x = (width - p.getWidth()) / 2.f + rawX;
                    // For the front item at rest y = −(190 − 78 − 0) + 17.1 = −94.9; items with
                    // larger rawZ get a larger y, by rawZ times the sine of the fixed angle.
                    float y = -(height - p.getHeight() - rawZ * (float) Math.sin(0.4487989544868469)) + height*.09f;
                    p.setOffsetX(x);
                    p.setOffsetY(y);
                    // rawZ doubles as camera depth, so items further round the ring are drawn
                    // smaller, and compareTo uses the same value to pick the nearest item under a
                    // touch.
                    p.setDepth(rawZ);

                    // alpha: fade the two items at the back of the wheel
                    if (i == (n/2) || i == (n/2) + 1) {
                        // Only slots 2 and 3, beside the empty back position, fade. amount maps
                        // offset linearly from −0.1396..0.1396 onto 0..1 and is clamped; slot 2
                        // uses its complement. At offset 0 both sit at alpha 0.5; at 0.14 or more
                        // slot 3 is opaque and slot 2 hidden.
                        float amount = (theta - (index * 1.0471976f) + 0.13962634f) / 0.27925268f;
                        if (amount < 0) amount = 0;
                        else if (amount > 1) amount = 1;
                        if (i != (n/2) + 1) {
                            amount = 1 - amount;
                        }
                        setItemAlpha(p, amount);
                    }
                    else {
                        setItemAlpha(p, 1);
                    }
                }
            }
            
            // Added last on every pass, so the group photo is the final child and
            // getChildDrawingOrder draws it on top.
            addViewInLayout(groupPhotoView, -1, generateDefaultLayoutParams());
            groupPhotoView.measure(itemWidth, itemHeight);
            // Centered horizontally at 5 percent of the height, at the same 78 unit square as an
            // item, and never given a camera transform.
            int left = Math.round((width - groupPhotoView.getMeasuredWidth()) / 2);
            int top = Math.round(height * .05f);
            int right = left + groupPhotoView.getMeasuredWidth();
            int bottom = top + groupPhotoView.getMeasuredHeight();
            groupPhotoView.layout(left, top, right, bottom);
            
            // Filled after the children so dispatchDraw stretches the background over the whole
            // wheel.
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = width;
            bounds.bottom = height;
        }
        
        @Override
        protected void dispatchDraw(Canvas canvas) {
            try {
                // The background is drawn before the children so the items appear over it; any
                // failure while drawing is printed instead of propagating, leaving the frame
                // partly drawn.
                canvas.drawBitmap(groupPhoto, null, bounds, paint);
                super.dispatchDraw(canvas);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        protected int getChildDrawingOrder(int childCount, int i) {
            // With the full six children the order is child 3, 2, 4, 1, 0, then 5: back items
            // first, the front item last among the items and the group photo over everything. With
            // fewer children, as with under five sounds, insertion order is used.
            if (i == childCount-1 || childCount < 6) {
                return i;
            }
            switch (i) {
            case 0: return childCount-3;
            case 1: return childCount-4;
            case 2: return childCount-2;
            case 3: return childCount-5;
            }
            return 0;
        }
        
        @Override
        protected boolean getChildStaticTransformation(View child, Transformation transformation) {
            // Only items get a transform; the group photo keeps its plain layout position.
            if (!(child instanceof Item) )
                return false;
            
            Item item = (Item) child;
            transformation.clear();
            transformation.setTransformationType(Transformation.TYPE_MATRIX);
            float centerX = getWidth() / 2.f;
            float centerY = getHeight() / 2.f;
            camera.save();
            Matrix m = transformation.getMatrix();
            camera.translate(item.getOffsetX(), item.getOffsetY(), item.getDepth());
            camera.getMatrix(m);
            // The pre and post translations make the camera projection happen about the wheel's
            // center instead of its top left corner.
            m.preTranslate(-centerX, -centerY);
            m.postTranslate(centerX, centerY);

            float[] values = new float[9];
            m.getValues(values);
            camera.restore();
            // A copy of the drawn matrix is kept on the item so indexAt hit-tests exactly what is
            // on screen.
            item.setTransformValues(values);
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The detector runs first because it calls onFling while handling ACTION_UP, so
            // flinging is already set when the switch below chooses between letting the fling run
            // and snapping.
            boolean handled = detector.onTouchEvent(e);
            switch (e.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A drag or long press ends here without a tap, so the pressed item is released.
                if (pressedIndex > -1)
                    items[pressedIndex].setPressed(false);
                if (scrolling) {
                    scrolling = false;
                    if (flinging) {
                        if (items.length > 0)
                            items[current].setHighlighted(highlighted);
                    } else {
                        // A drag released without a fling settles on whichever item is now in
                        // front.
                        snapper.snapTo(current);
                    }
                }
            }
            return handled;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on the front item plays its sound; a tap on another item only rotates it to
            // the front. Taps that hit no item fall through to the group photo check.
            if (pressedIndex > -1) {
                if (pressedIndex == current) {
                    items[pressedIndex].setPressed(false);
                    Sound sound = items[pressedIndex].getSound();
                    
                    Context context = getContext();
                    // During a conference SoundPlayer is called with 3; otherwise with 2, after a
                    // toast if that volume is zero or lower. Playback is requested either way.
                    if (ConferenceManager.isInConference()) {
                        SoundPlayer.play(context, 3,
                                sound.id);
                    }
                    else {
                        if (SoundPlayer.getVolume(context, 2) <= 0) {
                            Toast.makeText(context, R.string.toktv_audio_volume,
                                    Toast.LENGTH_SHORT).show();
                        }
                        SoundPlayer.play(context, 2,
                                sound.id);
                    }
                    // Every play is logged as an action; sponsored sounds are also reported to
                    // Analytics with their id.
                    ActionLogger.log(getContext(), ActionLogger.Type.CAROUSEL_SOUND_PLAY);
                    if (sound.sponsored) {
                        Analytics.log(getContext(), LogAdvertisingEvent.SOUND_PLAY, sound.id);
                    }
                    OnboardingManager.getInstance().markSoundPlayed();
                    // Clears the stored flag as well, so later settles do not bring the highlight
                    // back.
                    setHighlight(false);
                    if (listener != null) {
                        listener.onSoundPlayed(sound);
                    }
                
                }
                else {
                    // Turns the shorter way round the ring to the tapped item without playing it.
                    snapper.snapTo(pressedIndex);
                }
                
                pressedIndex = 0;
                return true;
            }
            
            // not on a sound: check the group photo
            float x = e.getX();
            float y = e.getY();
            // getX and getY include the photo's layout position, matching the wheel coordinates of
            // the event; points on the edges count as hits.
            float left = groupPhotoView.getX();
            float right = left + groupPhotoView.getWidth();
            float top = groupPhotoView.getY();
            float bottom = top + groupPhotoView.getHeight();
            if (x >= left && x <= right && y >= top && y <= bottom) {
                if (listener != null)
                    listener.onGroupTap();
                return true;
            }
            
            return false;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            // pressedIndex records any item hit so a tap can snap to it, but only the front item
            // shows a pressed state.
            pressedIndex = indexAt(x, y);
            if (pressedIndex != -1 && pressedIndex == current) {
                items[pressedIndex].setPressed(true);
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Horizontal drag becomes an angle on the circle of radius width × 0.33: a finger
            // moving 165 units right (distanceX −165) turns the ring by +1 radian. Vertical motion
            // is ignored.
            scrolling = true;
            // disable highlight when scrolling starts
            if (items.length > 0)
                items[current].setHighlighted(false);
            // Asks the ancestors not to intercept the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            rotate((float) (-distanceX * 2.f * Math.PI / (float) (getWidth() * 0.66f * Math.PI)));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flinging = true;
            // Converts the horizontal velocity in units per second into radians per second with
            // the same 165 unit radius used by onScroll.
            flinger.fling(velocityX / (getWidth() * 0.66f / 2.f));
            return false;
        }
        
        /**
         * Animates a fixed rotation by posting itself each frame; totalDelta is the whole angle
         * and appliedDelta what rotate() has received, so each frame applies only the difference.
         */
        private class Snap implements Runnable {
            
            private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
            private float totalDelta;
            private float appliedDelta;
            private float duration;
            private long startTime;
            
            Snap() {}

            /**
             * Picks going forward da steps or backward round the ring, whichever angle is smaller.
             * Example with six items, current 1, target 3, offset 0: da 2 gives −2.094, daInverse
             * −4 gives +4.189, so the ring turns −2.094 over 0.35 s. A zero angle means settled:
             * the highlight is restored and the front sound reported.
             */
            private void snapTo(int target) {
                // Drops any pending frame of this runnable so two snaps never overlap.
                removeCallbacks(this);

                int da = (target - current);
                int daInverse;
                if (da >= 0) daInverse = da - items.length;
                else daInverse = da + items.length;
                float d = - (da * 1.0471976f + (da >= 0 ? offset : -offset)); // forwards
                float dInverse = - (daInverse * 1.0471976f + (daInverse >= 0 ? offset : -offset)); // backwards
                float minAngularDistance = Math.abs(d) < Math.abs(dInverse) ? d : dInverse;
                if (minAngularDistance == 0) {
                    if (items.length > 0) {
                        items[current].setHighlighted(highlighted);
                    
                        if (listener != null)
                            listener.onSoundSelected(items[current].getSound());
                    }
                    return;
                }
                appliedDelta = 0;
                totalDelta = minAngularDistance;
                duration = 0.35f;
                startTime = SystemClock.elapsedRealtime();
                post(this);
            }
            
            /**
             * Turns the ring by number whole steps at 0.35 s each; six items spin 2π over 2.1 s. A
             * positive angle moves current downward through rotate() and ends back where it
             * started after a full turn.
             */
            private void animateBy(int number) {
                removeCallbacks(this);
                float angularDistance = number * 1.0471976f;
                if (angularDistance == 0) {
                    return;
                }
                appliedDelta = 0;
                totalDelta = angularDistance;
                duration = number * 0.35f;
                startTime = SystemClock.elapsedRealtime();
                post(this);
            }
            
            @Override
            public void run() {
                // The front highlight stays off for the whole animation.
                if (items.length > 0)
                    items[current].setHighlighted(false);
                float normalizedTime;
                if (duration > 0.f) {
                    // Progress comes from elapsed real time, so a late frame catches up rather
                    // than slowing the animation.
                    normalizedTime = ((float) (SystemClock.elapsedRealtime() - startTime) / 1000.f) / duration;
                    if (normalizedTime < 0.0f) {
                        normalizedTime = 0.0f;
                    } else if (normalizedTime > 1.0f) {
                        normalizedTime = 1.0f;
                    }
                } else {
                    // zero duration: jump to the end
                    normalizedTime = 1.0f;
                }
                float transformedTime = interpolator.getInterpolation(normalizedTime);
                float delta = totalDelta * transformedTime;
                float dThisFrame = delta - appliedDelta;
                appliedDelta += dThisFrame;
                rotate(dThisFrame);
                invalidate();
                requestLayout();
                if (normalizedTime < 1.0f) {
                    post(this);
                }
                else {
                    // Ending through snapTo(current) removes any small angle left over or, once
                    // offset is zero, restores the highlight and reports the selection.
                    snapTo(current);
                }
            }
            
        }
        
        /**
         * Decelerates at 5 rad/s² from the clamped start speed down to 3 rad/s, then keeps turning
         * at that speed to the next slot boundary in the direction of travel and hands over to
         * snapTo(current). Distances are positive magnitudes, multiplied by direction when
         * applied.
         */
        private class Fling implements Runnable {
            private float v0; // magnitude
            private float direction; // only CW or CCW
            private long startTime;
            private float duration;
            private float lastOffset;
            private boolean settling;
            private float targetOffset;
            private float distance;
            
            
            private void fling(float velocity) {
                removeCallbacks(this);
                if (velocity < 0) {
                    direction = -1.f;
                }
                else {
                    direction = 1.f;
                }
                // Start speed is clamped to 3..10 rad/s. Example: v0 8 gives t = (3 − 8) / −5 = 1
                // s and distance = −2.5 + 8 = 5.5 radians; a speed of 3 gives t 0 and no
                // deceleration phase.
                v0 = Math.abs(velocity);
                if (v0 > 10.f) v0 = 10.f;
                else if (v0 < 3.f) v0 = 3.f;
                startTime = SystemClock.elapsedRealtime();
                final float uT = 3.f;
                final float a = -5.f;
                float t = (uT - v0) / a;
                duration = t;
                distance = 0.5f * a * t*t + v0*t;
                settling = false;
                lastOffset = 0;
                
                post(this);
            }
            
            @Override
            public void run() {
                if (items.length > 0)
                    items[current].setHighlighted(false);
                float t = (float) (SystemClock.elapsedRealtime() - startTime) / 1000.f;
                if (t < duration) {
                    final float a = -5.f;
                    float next = 0.5f * a * t*t + v0*t;
                    rotate(direction * (next - lastOffset));
                    lastOffset = next;
                    post(this);
                }
                else {
                    // The extra angle to the next boundary is computed once, from offset at the
                    // end of deceleration. Example moving forward with offset 0.2: 1.047 − 0.2 =
                    // 0.847 more radians carries offset through the wrap to zero.
                    if (!settling) {
                        targetOffset = distance + (direction > 0
                                ? (offset >= 0 ? 1.0471976f - offset : -offset)
                                : (offset >= 0 ? offset : offset + 1.0471976f));
                        settling = true;
                    }
                    // Constant 3 rad/s continuation, timed from the end of deceleration.
                    float next = distance + 3.f * (t - duration);
                    if (next < targetOffset) {
                        rotate(direction * (next - lastOffset));
                        lastOffset = next;
                        post(this);
                    }
                    else {
                        rotate(direction * (targetOffset - lastOffset));
                        // Setting offset to exactly zero lets the following snapTo(current) find a
                        // zero angle, so it only restores the highlight and reports the selection.
                        rotate(-offset); // settle
                        flinging = false;
                        snapper.snapTo(current);
                    }
                }
            }
            
        }

        /**
         * Maps each item's top left and bottom right corners through its stored matrix and keeps
         * items whose mapped box strictly contains the point; sorting by depth makes the nearest
         * overlapping item win, and its index in the field items is returned, or -1 when none is
         * hit.
         */
        private int indexAt(int x, int y) {
            List<Item> items = new ArrayList<>();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                if (!(v instanceof Item)) continue;
                Item p = (Item) v;
                Matrix m = p.getTransform();
                float[] points = new float[3];
                points[0] = p.getLeft();
                points[1] = p.getTop();
                points[2] = 0;
                m.mapPoints(points);
                int left = (int) points[0];
                int top = (int) points[1];
                points[0] = p.getRight();
                points[1] = p.getBottom();
                points[2] = 0;
                m.mapPoints(points);
                int right = (int) points[0];
                int bottom = (int) points[1];
                if (left < x && right > x && top < y && bottom > y)
                    items.add(p);
            }

            Collections.sort(items);
            if (items.size() > 0) {
                for (int i = 0; i < this.items.length; i++) {
                    // The local list shadows the field, so this.items is needed to reach the ring
                    // array.
                    if (items.get(0) == this.items[i])
                        return i;
                }
            }

            return -1;
        }

        /**
         * Keeps offset within half a step: crossing +0.5236 moves current one lower, crossing
         * −0.5236 one higher, wrapping round the array. Example: 0.5 plus 0.1 gives 0.6, which
         * becomes −0.447 with current decremented. Each call wraps at most once, so callers pass
         * small per-frame amounts; layout is requested because positions are only recomputed in
         * onLayout.
         */
        private void rotate(float amount) {
            offset += amount;
            if (offset >= 0.5235988f) {
                offset -= 1.0471976f;
                if (--current < 0) {
                    current = items.length - 1;
                }
            }
            else if (offset <= -0.5235988f) {
                offset += 1.0471976f;
                if (++current == items.length) {
                    current = 0;
                }
            }
            invalidate();
            requestLayout();
        }

        private void spinFullTurn() {
            if (items.length > 0) {
                // Turning by items.length steps is a full revolution, ending on the same front
                // item.
                snapper.animateBy(items.length);
            }

        }

        private void setHighlight(boolean on) {
            // Stores the flag first so the settle paths restore the same state later.
            highlighted = on;
            if (items.length > 0) {
                items[current].setHighlighted(on);
            }
        }
        
        private void highlightGroup(boolean on) {
            if (on) {
                groupHighlight.startHighlight();
            }
            else {
                groupHighlight.stopHighlight();
            }
        }

        public void start() {
            // When onboarding is due the ring spins once round and onboarding is dismissed before
            // the highlight states are read from the manager.
            OnboardingManager manager = OnboardingManager.getInstance();
            boolean showOnboarding = manager.shouldShow();
            if (showOnboarding) {
                spinFullTurn();
                manager.dismiss();
            }
            setHighlight(manager.getHighlight());
            highlightGroup(manager.getGroupHighlight());
        }

        public void stop() {
            // Clears both the front item highlight, including its stored flag, and the group photo
            // highlight.
            setHighlight(false);
            highlightGroup(false);
        }
        
        /**
         * One ring entry wrapping the inflated sound item layout; it carries its sound, the camera
         * offsets and depth set in onLayout, and the matrix last used to draw it.
         */
        private class Item extends FrameLayout implements Comparable<Item> {

            private SoundRegistry.Sound sound;
            private float offsetX;
            private float offsetY;
            private float depth;
            private Matrix transform = new Matrix();
            private HighlightView highlighter;
            
            
            @SuppressLint("InflateParams")
            public Item(Context context, SoundRegistry.Sound s) {
                super(context);
                setSound(s);
                setClipChildren(false);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                // The inflated root has no parent, so addView below gives it the frame layout's
                // default parameters.
                View view = inflater.inflate(R.layout.toktv_view_carousel_sounditem, null);
                
                highlighter = view.findViewById(R.id.toktv_item_highlighter);
                ImageView icon = view.findViewById(R.id.toktv_icon);
                // The icon is loaded from the sound's file and tinted by the shared multiply
                // filter.
                icon.setImageURI(Uri.fromFile(s.file));
                icon.setColorFilter(colorFilter);
                addView(view);
            }
            
            public SoundRegistry.Sound getSound() {
                return sound;
            }

            public void setSound(SoundRegistry.Sound sound) {
                this.sound = sound;
            }

            public float getOffsetX() {
                return offsetX;
            }

            public void setOffsetX(float offsetX) {
                this.offsetX = offsetX;
            }

            public float getOffsetY() {
                return offsetY;
            }

            public void setOffsetY(float offsetY) {
                this.offsetY = offsetY;
            }

            public float getDepth() {
                return depth;
            }

            public void setDepth(float depth) {
                this.depth = depth;
            }

            public Matrix getTransform() {
                return transform;
            }

            public void setTransformValues(float[] values) {
                // Copies the values into the item's own matrix, so it stays valid after the shared
                // camera is restored.
                transform.setValues(values);
            }

            public void setHighlighted(boolean on) {
                if (on)
                    highlighter.startHighlight();
                else
                    highlighter.stopHighlight();
            }

            @Override
            public int compareTo(@NonNull Item other) {
                // Nearer items (less depth) sort first. The depth difference is truncated toward
                // zero, so items less than 1 apart in depth compare equal.
                return (int) (depth - other.depth);
            }
        }

    }
    
    public Sound getCurrentSound() {
        // Null when no sounds are loaded.
        return wheel.getCurrentSound();
    }

    public void start() {
        wheel.start();
    }

    public void stop() {
        wheel.stop();
    }

}
