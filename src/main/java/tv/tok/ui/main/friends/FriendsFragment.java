/*
 * Shows the signed-in user's friend list, or an empty or anonymous placeholder, inside a
 * FrameLayout whose content updateView swaps. Between onStart and onStop it listens to the
 * session, to user changes and to conference events; a signed-in user drives cursor loader 0,
 * whose results feed FriendsAdapter and decide the empty state. The owning tab calls show and
 * hide, and together with resume state these decide whether the shared floating add-friend button
 * is shown through the tab host. Row actions come back through FriendActionListener to open chat,
 * start a call or confirm removal.
 */
package tv.tok.ui.main.friends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import tv.tok.AppConfig;
import tv.tok.BusyDialog;
import tv.tok.LoginStateManager;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.conference.ConferenceManager;
import tv.tok.session.UserSession;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

public class FriendsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, FriendsAdapter.FriendActionListener {

    /**
     * True between onStart and onStop; listeners and setSearchQuery touch the loader only while it
     * holds.
     */
    private boolean started;
    /**
     * Set by show and hide; the button is shown only when this and resumed state both hold.
     */
    private boolean visible;
    private boolean viewCreated;
    /**
     * Tracks whether loader 0 is running, so listeners and lifecycle calls do not start or destroy
     * it twice.
     */
    private boolean loaderActive;
    /**
     * True only when loading found no rows and no search query is set.
     */
    private boolean empty;

    private User currentUser;
    private String searchQuery;

    private FriendsAdapter adapter;
    private MainActivity.MainController tabHost;
    FloatingActionButton fab;

    private ViewGroup container;
    /**
     * Which of the three layouts the container currently holds.
     */
    private UIStatus uiStatus;

    private enum UIStatus { REGISTERED, REGISTERED_EMPTY, ANONYMOUS }

    private UserSession.UserListener userListener = new UserSession.UserListener() {
        @Override
        public void onUserChanged(User user) {
            // The same user object again changes nothing.
            if (currentUser == user) {
                return;
            }
            currentUser = user;
            if (viewCreated) {
                updateView();
            }
            // Starts loading only while started; otherwise onStart does it once the user is known.
            if (started && !loaderActive) {
                loaderActive = true;
                getLoaderManager().initLoader(0, null, FriendsFragment.this);
            }
            if (isResumed() && visible) {
                updateFab();
            }
        }
        @Override
        public void onUserCleared() {
            currentUser = null;
            if (viewCreated) {
                updateView();
            }
            if (started && loaderActive) {
                loaderActive = false;
                getLoaderManager().destroyLoader(0);
            }
            // Signed out: the add-friend button is hidden if this tab is showing.
            if (visible && isResumed()) {
                tabHost.runAfterFabHide(null);
            }
        }
    };

    private UserManager.ChangeListener userChangeListener = new UserManager.ChangeListener() {
        @Override
        public void onChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Every conference event rebinds all rows because the call and add-to-call buttons read
     * conference state during binding.
     */
    private ConferenceManager.ConferenceListener conferenceListener = new ConferenceManager.ConferenceListenerAdapter() {
        @Override
        public void onStarted(final boolean openUi, final User[] members) {
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onEnded() {
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onAdded(final User user) {
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onRemoved(final User user) {
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onAudioConnected(final User user) {
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onAudioDisconnected(final User user) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Inflates one of three layouts into the container, skipping the work when uiStatus already
     * matches, so repeated calls keep the existing views.
     */
    private void updateView() {
        if (currentUser != null) {
            if (empty) {
                if (!UIStatus.REGISTERED_EMPTY.equals(uiStatus)) {
                    uiStatus = UIStatus.REGISTERED_EMPTY;
                    container.removeAllViews();
                    LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends_empty, container, true);
                }
            }
            else {
                if (!UIStatus.REGISTERED.equals(uiStatus)) {
                    uiStatus = UIStatus.REGISTERED;
                    container.removeAllViews();
                    LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends, container, true);
                    RecyclerView list = container.findViewById(R.id.toktv_list);
                    list.setAdapter(adapter);
                    list.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            int childAdapterPosition = parent.getChildAdapterPosition(view);
                            // Only the last item gets extra bottom space, taken from a dimension
                            // resource and rounded to whole pixels.
                            if (childAdapterPosition == parent.getAdapter().getItemCount() - 1) {
                                outRect.bottom = Math.round(getResources().getDimension(R.dimen.toktv_list_space_after_last));
                            }
                        }
                    });
                    list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            int offset = recyclerView.computeVerticalScrollOffset();
                            if (isResumed() && visible && currentUser != null) {
                                // At the top (offset 0) or while scrolling up, the add-friend
                                // button is shown, and while scrolling down it is hidden; e.g. dy
                                // 12 at offset 300 hides it, dy -5 shows it.
                                if (offset == 0 || dy < 0) {
                                    tabHost.runWithFabIcon(R.drawable.toktv_action_addfriend, null);
                                }
                                else {
                                    tabHost.runAfterFabHide(null);
                                }
                            }
                        }
                    });
                }
            }
        }
        else {
            if (!UIStatus.ANONYMOUS.equals(uiStatus)) {
                uiStatus = UIStatus.ANONYMOUS;
                container.removeAllViews();
                LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends_anonymous, container, true);
            }
        }
    }

    private void removeFriend(final User user) {
        // A busy dialog covers the delete request, and both outcomes dismiss it.
        final ProgressDialog dialog = new BusyDialog(getContext());
        dialog.show();
        TokTvClient.getInstance().deleteFriend(user, new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void aVoid) {
                dialog.dismiss();
            }
            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                // The toast uses AppConfig.appContext rather than the fragment's context, which may
                // be gone by the time the request ends.
                Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setTabHost(MainActivity.MainController tabHost) {
        this.tabHost = tabHost;
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter outlives views: each list inflation in updateView attaches this same
        // instance.
        adapter = new FriendsAdapter();
        adapter.setActionListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // Listeners are registered here and removed in reverse order in onStop.
        UserSession.addListener(userListener, true);
        UserManager.addListener(userChangeListener);
        ConferenceManager.addListener(conferenceListener, false);
        // Resumes loading for a user already known from an earlier start.
        if (currentUser != null) {
            loaderActive = true;
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        if (loaderActive) {
            loaderActive = false;
            getLoaderManager().destroyLoader(0);
        }
        ConferenceManager.removeListener(conferenceListener);
        UserManager.removeListener(userChangeListener);
        UserSession.removeListener(userListener);
    }

    public void show() {
        visible = true;
        if (isResumed() && currentUser != null) {
            updateFab();
        }
        // Counts a screen view each time the tab is shown, signed in or not.
        TokTvAnalyticsHelper.trackScreenView(AppConfig.appContext, "Friends");
    }

    public void hide() {
        visible = false;
        if (isResumed()) {
            tabHost.runAfterFabHide(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the button back after a resume if the tab was shown meanwhile.
        if (visible && currentUser != null) {
            updateFab();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewCreated = true;
        // A new container starts empty, so uiStatus is reset to make the next updateView inflate.
        uiStatus = null;
        return this.container = new FrameLayout(getContext());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Mutual friends and pending requests, sorted by friend status, then online state
        // descending, then name; this order keeps each status and online group contiguous for the
        // adapter's section headers.
        return UserManager.createCursorLoader(getContext(), searchQuery,
                new UserManager.UserSelection[] {UserManager.UserSelection.FRIENDS_BOTH, UserManager.UserSelection.FRIENDS_TO},
                new UserManager.UserSort[] {UserManager.UserSort.FRIEND_STATUS_ASC, UserManager.UserSort.FRIEND_ONLINE_DESC, UserManager.UserSort.DISPLAY_NAME_ASC},
                0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // An active search keeps the list layout even with no matches; e.g. query bob with zero
        // rows leaves empty false, while zero rows and no query shows the empty screen.
        empty = (data == null || data.getCount() == 0) && searchQuery == null;
        if (viewCreated) {
            updateView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
        if (started && currentUser != null) {
            // When not started or without a user, the query is only stored and is used by the next
            // onCreateLoader.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onChat(final User user) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ChatActivity.start(activity, user);
        }
    }

    @Override
    public void onCall(final User user) {
        // Without a call intent the call is silently skipped.
        Intent intent = LoginStateManager.getInstance().getCallIntent();
        if (intent != null) {
            intent.putExtra("toktv.action", "call");
            intent.putExtra("toktv.user", user.getId());
            // setFlags replaces any flags the intent already had with FLAG_ACTIVITY_CLEAR_TOP.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRemove(final User user) {
        Context context = getContext();
        // Asks for confirmation using the user's display name; only the positive button removes,
        // while cancel or back just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_friend_remove_prompt_title);
        builder.setMessage(context.getString(R.string.toktv_friend_remove_prompt_message, user.getDisplayName()));
        builder.setPositiveButton(R.string.toktv_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeFriend(user);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }


    /* ---  ADD-FRIENDS-FAB  --- */


    protected void updateFab() {
        // A new task for each call; the host shows the button with the add-friend icon and is
        // given the task that wires it up.
        FabSetupTask task = new FabSetupTask(this);
        tabHost.runWithFabIcon(R.drawable.toktv_action_addfriend, task);
    }
}
