/*
 * Stores onboarding state in private shared preferences: two boolean flags, carousel spun and
 * sound played, and a three-step group-photo hint state. The singleton must be attached to an
 * Activity first; before that, prefs returns null, every query answers false or no hint, and every
 * setter does nothing. detach drops the activity but keeps its application context, so the state
 * can still be read and written afterwards.
 */
package tv.tok.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * First-use hints, kept across restarts: the button pulses and the carousel spins once and
 * highlights its front sound until a sound is played; the first sound played makes the
 * group-photo hint pending, shown once on the next panel opening.
 */
public class OnboardingManager {
    private static final String PREFS = "toktv_onboarding";
    private static final String KEY_SPUN = "carousel_spun";
    private static final String KEY_SOUND_PLAYED = "sound_played";
    private static final String KEY_GROUPPHOTO_HINT = "groupphoto_hint";
    /**
     * The hint state is set only in markSoundPlayed (NONE to PENDING) and markGroupPhotoHintShown
     * (to SHOWN).
     */
    private static final int HINT_NONE = 0;
    private static final int HINT_PENDING = 1;
    private static final int HINT_SHOWN = 2;

    private static final OnboardingManager instance = new OnboardingManager();

    private Context context;
    private Activity activity;

    public static OnboardingManager getInstance() {
        return instance;
    }

    public synchronized void attach(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    public synchronized void detach() {
        activity = null;
    }

    /**
     * Uses the attached activity while there is one, and otherwise the application context kept
     * from the last attach.
     */
    private synchronized SharedPreferences prefs() {
        Context c = activity != null ? activity : context;
        return c != null ? c.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    private boolean getFlag(String key) {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(key, false);
    }

    private void setFlag(String key) {
        SharedPreferences prefs = prefs();
        if (prefs != null)
            prefs.edit().putBoolean(key, true).apply();
    }

    private int getHintState() {
        SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getInt(KEY_GROUPPHOTO_HINT, HINT_NONE) : HINT_NONE;
    }

    private void setHintState(int state) {
        SharedPreferences prefs = prefs();
        if (prefs != null)
            prefs.edit().putInt(KEY_GROUPPHOTO_HINT, state).apply();
    }

    public boolean shouldShow() {
        return prefs() != null && !getFlag(KEY_SPUN);
    }

    public void dismiss() {
        setFlag(KEY_SPUN);
    }

    public boolean shouldHighlightButton() {
        return prefs() != null && !getFlag(KEY_SOUND_PLAYED);
    }

    public boolean getHighlight() {
        return prefs() != null && !getFlag(KEY_SOUND_PLAYED);
    }

    public boolean getGroupHighlight() {
        return getHintState() == HINT_PENDING;
    }

    public void markSoundPlayed() {
        // Only the first call acts: it sets the flag and makes the hint pending if it was never
        // set, so a hint already shown does not come back.
        if (!getFlag(KEY_SOUND_PLAYED)) {
            setFlag(KEY_SOUND_PLAYED);
            if (getHintState() == HINT_NONE)
                setHintState(HINT_PENDING);
        }
    }

    public boolean isGroupPhotoHintPending() {
        return getHintState() == HINT_PENDING;
    }

    /**
     * Works without a pending hint too; once SHOWN, the hint can no longer become pending, because
     * markSoundPlayed promotes only from NONE.
     */
    public void markGroupPhotoHintShown() {
        setHintState(HINT_SHOWN);
    }
}
