/*
 * Keeps a full-screen layer on top of an activity's content and lays small square floating views
 * on it, one per video key and one per sound id. showVideo and showSound create and place a view
 * only the first time a key is seen, while removeVideo and removeSound stop the view and take it
 * off. detach clears both maps and then takes the layer out of its parent. Both maps feed one
 * grid: a new view's slot is the number of entries in both maps minus one, so the view must be in
 * its map before place runs.
 */
package tv.tok.ui.conference;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import tv.tok.sound.SoundRegistry;

/**
 * Layer laid over an activity during a call: one VideoFloatingView per video feed shown and one
 * SoundFloatingView per sound playing into the call, placed side by side from the top, a new row
 * when a row is full, and drifting until removed.
 */
public class FloatingViewLayer extends FrameLayout {

    /**
     * Keyed by the caller's feed key; its size, added to that of sounds, decides where the next
     * view is placed.
     */
    private final Map<String, VideoFloatingView> videos = new LinkedHashMap<>();
    private final Map<String, SoundFloatingView> sounds = new LinkedHashMap<>();

    private FloatingViewLayer(Context context) {
        super(context);
    }

    public static FloatingViewLayer attach(Activity activity) {
        FloatingViewLayer layer = new FloatingViewLayer(activity);
        activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    public void detach() {
        // Keys are copied to an array first because removeVideo removes entries from the map
        // during the loop, which walking the key set directly would not allow.
        for (String key : videos.keySet().toArray(new String[0])) {
            removeVideo(key);
        }
        for (String key : sounds.keySet().toArray(new String[0])) {
            removeSound(key);
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * A known key reuses its view, so a second call only swaps the content; every call turns
     * loading back on until setVideoLoading(key, false).
     */
    public void showVideo(String key, View content) {
        VideoFloatingView view = videos.get(key);
        if (view == null) {
            view = new VideoFloatingView(getContext());
            videos.put(key, view);
            place(view);
        }
        view.setContent(content);
        view.setLoading(true);
    }

    public void setVideoLoading(String key, boolean loading) {
        VideoFloatingView view = videos.get(key);
        if (view != null) {
            view.setLoading(loading);
        }
    }

    public boolean hasVideo(String key) {
        return videos.containsKey(key);
    }

    public void removeVideo(String key) {
        VideoFloatingView view = videos.remove(key);
        if (view != null) {
            view.setLoading(false);
            view.setContent(null);
            unplace(view);
        }
    }

    public void showSound(SoundRegistry.Sound sound) {
        if (!sounds.containsKey(sound.id)) {
            SoundFloatingView view = new SoundFloatingView(getContext(), sound);
            sounds.put(sound.id, view);
            place(view);
        }
    }

    public void removeSound(String soundId) {
        SoundFloatingView view = sounds.remove(soundId);
        if (view != null) {
            unplace(view);
        }
    }

    private void place(FloatingView view) {
        // Tiles are 120dp squares with a gap of a quarter tile; at density 2 that gives size 240,
        // gap 60 and step 300 pixels.
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        int gap = size / 4;
        int step = size + gap;
        // The view being placed is already counted in its map, hence the minus one: the first view
        // gets index 0.
        int index = videos.size() + sounds.size() - 1;
        // Before the first layout getWidth is 0, so the screen width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // Counts the tiles that fit after the left gap: width 1080, gap 60, size 240 and step 300
        // give (1080 - 60 - 240) / 300 + 1 = 3 columns, and never fewer than one.
        int columns = Math.max(1, (width - gap - size) / step + 1);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // Fills left to right, then top to bottom: index 4 with 3 columns is column 1, row 1, so
        // both margins are 60 + 300 = 360.
        params.leftMargin = gap + index % columns * step;
        params.topMargin = gap + index / columns * step;
        addView(view, params);
        view.start();
    }

    /**
     * Stops the view's motion before it leaves the layer.
     */
    private void unplace(FloatingView view) {
        view.stop();
        removeView(view);
    }
}
