/*
 * Opens an EmojiPopup over a Robolectric activity's content view. It then clicks one grid item and
 * the backspace control, and checks that each listener was called once with the expected value.
 */
package tv.tok.emojicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.tok.emojicon.emoji.Emojicon;

@RunWith(RobolectricTestRunner.class)
public class EmojiPopupTest {

    @Test
    public void pickedEmojiAndBackspaceReachTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The popup is anchored to the activity's content root.
        View root = activity.findViewById(android.R.id.content);

        EmojiPopup popup = new EmojiPopup(root, activity);
        final List<String> picked = new ArrayList<>();
        final List<View> backspaces = new ArrayList<>();
        popup.setOnEmojiconClickedListener(new EmojiconsFragment.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                picked.add(emojicon.getEmoji());
            }
        });
        popup.setOnBackspaceClickedListener(new EmojiPopup.OnBackspaceClickedListener() {
            @Override
            public void onBackspaceClicked(View view) {
                backspaces.add(view);
            }
        });

        popup.showAtBottom();
        assertTrue(popup.isShowing());

        ViewGroup content = (ViewGroup) popup.getContentView();
        // The clicks below rely on the content's second child being the emoji grid and its first
        // child being the backspace control.
        GridView grid = (GridView) content.getChildAt(1);
        // Clicks position 2 with row id 2 and no item view; the emoji listener should receive that
        // cell's emoji.
        grid.performItemClick(null, 2, 2);
        content.getChildAt(0).performClick();

        // Exactly one emoji was picked, and the backspace listener fired exactly once.
        assertEquals("[\uD83D\uDE02]", picked.toString());
        assertEquals(1, backspaces.size());
    }
}
