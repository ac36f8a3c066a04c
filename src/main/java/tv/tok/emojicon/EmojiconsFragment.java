/*
 * Shows the emoji set from Emojicon.all as a scrolling grid of text cells and reports taps.
 * onCreateView builds the grid through createGrid and passes a listener that forwards each tapped
 * Emojicon to the hosting activity when that activity implements OnEmojiconClickedListener, and
 * drops the tap otherwise. createGrid is static and package-visible, so it needs no fragment
 * instance.
 */
package tv.tok.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import tv.tok.emojicon.emoji.Emojicon;

/**
 * A grid of the fixed emoji set; taps go to the hosting activity when it is an
 * OnEmojiconClickedListener.
 */
public class EmojiconsFragment extends Fragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createGrid(inflater.getContext(), new OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // The activity is checked at tap time, so a detached fragment (null activity) or a
                // host without the interface ignores the tap.
                if (getActivity() instanceof OnEmojiconClickedListener) {
                    ((OnEmojiconClickedListener) getActivity()).onEmojiconClicked(emojicon);
                }
            }
        });
    }

    /**
     * The column count follows the grid width: AUTO_FIT with 48dp columns, stretched to fill
     * leftover space; on a density-2 screen each column is at least 96 px. The adapter and the
     * click handler read the same emojicons array, so a position maps to the same entry in both.
     */
    static GridView createGrid(Context context, final OnEmojiconClickedListener listener) {
        final float density = context.getResources().getDisplayMetrics().density;
        final Emojicon[] emojicons = Emojicon.all();
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Math.round(48 * density));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled cell keeps the style set when it was created; only its text is reset.
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = new TextView(parent.getContext());
                    view.setGravity(Gravity.CENTER);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    view.setMinHeight(Math.round(48 * density));
                }
                view.setText(emojicons[position].getEmoji());
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a null listener, taps have no effect.
                if (listener != null) {
                    listener.onEmojiconClicked(emojicons[position]);
                }
            }
        });
        return grid;
    }
}
