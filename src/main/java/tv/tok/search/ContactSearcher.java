/*
 * Runs a user search through TokTvClient and hands the outcome to a single listener on the main
 * thread. Only results that carry an email become items; the email serves as both id and email,
 * and no picture URL is set.
 */
package tv.tok.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.model.UserSearchResult;

public class ContactSearcher {

    public interface SearchListener {
        void onSearchCompleted(String query, UserItem[] items);
    }

    public static class UserItem {
        private final String id;
        private final String name;
        private final String email;
        private final String pictureUrl;

        public UserItem(String id, String name, String email, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.pictureUrl = pictureUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SearchListener listener;

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void search(final String query) {
        TokTvClient.getInstance().searchUsers(query, new TokTvClient.RequestCallback<List<UserSearchResult>, Exception>() {
            @Override
            public void onSuccess(List<UserSearchResult> results) {
                // Results without an email are dropped, so five hits with two lacking an email
                // report three items.
                List<UserItem> items = new ArrayList<>();
                for (UserSearchResult r : results) {
                    if (r.getEmail() != null) {
                        items.add(new UserItem(r.getEmail(), r.getName(), r.getEmail(), null));
                    }
                }
                report(query, items.toArray(new UserItem[0]));
            }

            @Override
            public void onError(Exception error) {
                // A failure reports null items, while a search with no usable hits reports an
                // empty array.
                report(query, null);
            }
        });
    }

    private void report(final String query, final UserItem[] items) {
        // The listener is read when the post runs, so a listener set or cleared before then
        // decides who hears the result; the query is passed back unchanged, which lets overlapping
        // searches be told apart.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSearchCompleted(query, items);
                }
            }
        });
    }
}
