/*
 * Lists the user's chats through a cursor loader that runs while the fragment is started and is
 * destroyed when it stops. Each loader result goes into the adapter, after which the empty-state
 * view is shown or hidden to match the row count. Tapping a row opens that chat.
 */
package tv.tok.ui.main.chats;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;

public class ChatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ChatsAdapter.Listener {

    private ChatsAdapter adapter;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once per fragment, so it outlives view re-creation; onCreateView binds each new
        // list to it.
        adapter = new ChatsAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.toktv_tab_chats, container, false);
        RecyclerView list = root.findViewById(R.id.toktv_list);
        list.setAdapter(adapter);
        emptyView = root.findViewById(R.id.toktv_chats_empty);
        // Sets the empty view at once from whatever cursor the adapter already holds.
        updateEmpty();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loader id 0 is the only loader; because onStop destroys it, each start loads the chats
        // afresh.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LoaderManager.getInstance(this).destroyLoader(0);
    }

    private void updateEmpty() {
        // Calls made before onCreateView, when emptyView is still null, only leave the adapter
        // updated.
        if (emptyView != null) {
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ChatManager.createChatsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        updateEmpty();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is being released, so the adapter drops it and the list reads as
        // empty.
        adapter.swapCursor(null);
        updateEmpty();
    }

    @Override
    public void onChatClick(Chat chat) {
        // getActivity is null once the fragment is detached, and the tap is then ignored.
        if (getActivity() != null) {
            ChatManager.openChat(getActivity(), chat, false, null);
        }
    }
}
