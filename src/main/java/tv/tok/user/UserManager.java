/*
 * Keeps a process-wide cache of User objects keyed by lower-case bare jid, backed by one SQLite
 * table, so every caller asking for the same jid gets the same mutable instance. Roster updates,
 * presence updates and profile updates change the cached User, write its row, and then post
 * notifications to the main thread. ChangeListeners only hear that the table changed, while
 * FriendStatusListeners and per-jid UserListeners are told which user changed. UsersLoader
 * registers itself as a ChangeListener, so list screens requery after each write. db() calls init
 * lazily, and init clears the online flag of every stored row.
 */
package tv.tok.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import org.jxmpp.util.XmppStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.tok.session.UserSession;
import tv.tok.xmpp.TokTvClient;

/**
 * Every user the SDK knows, kept in SQLite, one shared User instance per jid. Friend status and
 * presence come from the roster through TokTvClient; names, e-mail and pictures from the server's
 * profile (vCard).
 */
public class UserManager {

    /**
     * Called on the main thread after writes to the users table; it carries no detail, so
     * listeners query again.
     */
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Called on the main thread for each user changed by a server update; friendStatusChanged is
     * true only from removeFriend or when updateFriend saw a different status.
     */
    public interface FriendStatusListener {
        void onUserUpdated(User user, boolean friendStatusChanged);
    }

    public interface UserListener {
        void onUserUpdated(User user);
    }

    public enum UserSelection {
        /**
         * Each SQL fragment compares against the enum ordinal, which matches how storeUser writes
         * friend_status.
         */
        FRIENDS_BOTH("friend_status = " + User.FriendStatus.BOTH.ordinal()),
        FRIENDS_TO("friend_status = " + User.FriendStatus.TO.ordinal());

        final String where;

        UserSelection(String where) {
            this.where = where;
        }
    }

    public enum UserSort {
        /**
         * Sorts by ordinal, so BOTH comes first, then TO, FROM, BLOCKED and NONE.
         */
        FRIEND_STATUS_ASC("friend_status ASC"),
        FRIEND_ONLINE_DESC("online DESC"),
        DISPLAY_NAME_ASC("display_name COLLATE NOCASE ASC");

        final String orderBy;

        UserSort(String orderBy) {
            this.orderBy = orderBy;
        }
    }

    private static final String TAG = "UserManager";
    private static final String TABLE = "users";
    private static final String[] COLUMNS = {"jid", "name", "email", "display_name", "friend_status",
            "online", "bot", "capabilities", "picture_url", "avatar_url", "picture_path"};

    /**
     * All notifications are posted through this handler, so listeners run on the main thread after
     * the write that caused them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cache of users by bare jid, guarded by its own lock; entries are removed only when init
     * switches to a different context.
     */
    private static final Map<String, User> users = new HashMap<>();
    private static final List<ChangeListener> changeListeners = new ArrayList<>();
    private static final List<FriendStatusListener> friendStatusListeners = new ArrayList<>();
    private static final Map<String, List<UserListener>> userListeners = new HashMap<>();
    /**
     * Jids whose profile has been requested in this process; it is never cleared, not even by
     * clearFriends, so each profile is requested at most once.
     */
    private static final Set<String> fetched = new HashSet<>();

    private static Context appContext;
    private static Helper helper;

    private UserManager() {
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Version 1; onUpgrade drops the table, so raising the version discards every stored
            // user.
            super(context, "toktv_users.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (jid TEXT PRIMARY KEY, name TEXT, email TEXT, "
                    + "display_name TEXT, friend_status INTEGER NOT NULL, online INTEGER NOT NULL, "
                    + "bot INTEGER NOT NULL, capabilities TEXT, picture_url TEXT, avatar_url TEXT, "
                    + "picture_path TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    /**
     * A second call with the same application context does nothing. With a different context the
     * old helper is closed and the cache is emptied, so no User read from the old database is
     * handed out again.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (helper != null && app == appContext) {
            return;
        }
        if (helper != null) {
            helper.close();
            synchronized (users) {
                users.clear();
            }
        }
        appContext = app;
        helper = new Helper(appContext);
        // Every stored row is marked offline here; only setOnline turns a user online again.
        ContentValues offline = new ContentValues();
        offline.put("online", 0);
        helper.getWritableDatabase().update(TABLE, offline, null, null);
    }

    /**
     * Entry point for all database access; it initialises with the given context if init was never
     * called.
     */
    private static SQLiteDatabase db(Context context) {
        if (helper == null) {
            init(context);
        }
        return helper.getWritableDatabase();
    }

    /**
     * A full jid, a bare jid, or a bare username of the SDK's own domain.
     */
    public static User getUser(Context context, String jid) throws InvalidJidException {
        // Normalising first makes "Alice@Host/phone" and "alice@host" share one cache entry. The
        // lookup and load both run under the cache lock, so two threads cannot create two
        // instances for one jid. A jid without a row still gets a cached User with default values,
        // and that user is written only when storeUser runs.
        String bare = toBareJid(context, jid);
        synchronized (users) {
            User user = users.get(bare);
            if (user != null) {
                return user;
            }
            user = new User(bare);
            Cursor c = db(context).query(TABLE, COLUMNS, "jid = ?", new String[]{bare}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    readRow(c, user);
                }
            } finally {
                c.close();
            }
            users.put(bare, user);
            return user;
        }
    }

    public static User getUserByEmail(Context context, String email) throws InvalidJidException {
        if (email == null || email.trim().isEmpty()) {
            throw new InvalidJidException("empty e-mail address");
        }
        return getUser(context, XmppStringUtils.escapeLocalpart(email.trim().toLowerCase(Locale.US)));
    }

    /**
     * The cached user of the row's jid, which the writers here keep current; a row, which may be
     * older, is read only into a user not cached yet.
     */
    public static User getUserFromCursor(Cursor cursor) {
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        int index = cursor.getColumnIndex("jid");
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        String jid = cursor.getString(index);
        synchronized (users) {
            User user = users.get(jid);
            if (user == null) {
                user = new User(jid);
                readRow(cursor, user);
                users.put(jid, user);
            }
            return user;
        }
    }

    public static void storeUser(Context context, User user) {
        if (user == null) {
            return;
        }
        // Builds the full row: the profile columns plus status, presence, bot flag and a
        // comma-joined capability list in enum order, such as "TALK,PERMANENT". The user is then
        // put in the cache, replacing any instance stored there, and only ChangeListeners are
        // notified.
        ContentValues v = profileValues(user);
        v.put("jid", user.getJid());
        v.put("friend_status", user.getFriendStatus().ordinal());
        v.put("online", user.isOnline() ? 1 : 0);
        v.put("bot", user.isBot() ? 1 : 0);
        StringBuilder caps = new StringBuilder();
        for (User.Capability capability : user.getCapabilities()) {
            if (caps.length() > 0) {
                caps.append(',');
            }
            caps.append(capability.name());
        }
        v.put("capabilities", caps.toString());
        // CONFLICT_REPLACE swaps out the whole row for the jid, so every column is overwritten,
        // including display_name as computed now.
        db(context).insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        synchronized (users) {
            users.put(user.getJid(), user);
        }
        notifyChanged();
    }

    /**
     * Sends a new picture for the signed-in user to the server. Only the signed-in user's own
     * avatar can be changed; token and secret must be the ones of its session.
     */
    public static void updateAvatar(final Context context, String id, String token, String secret, final byte[] picture,
                                    final TokTvClient.RequestCallback<Void, Exception> callback) {
        // The arguments must match the session's current user: the same id, a non-null token equal
        // to its token, and a secret that is null or equal to its secret. A null secret passes
        // without comparison. On a mismatch nothing is sent and the error reaches the callback on
        // the main thread.
        final User current = UserSession.getCurrentUser();
        if (current == null || !current.getId().equals(id) || token == null || !token.equals(current.getToken())
                || (secret != null && !secret.equals(current.getSecret()))) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new IllegalStateException("avatar can only be set for the signed-in user"));
                    }
                });
            }
            return;
        }
        // On success the bytes go through updateProfile, which keeps the name and e-mail it is
        // given, so the file, row and listeners are updated before the caller hears of success.
        // These callback calls are made directly inside TokTvClient's callback and are not posted
        // to the main thread.
        TokTvClient.getInstance().setAvatar(picture, new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                updateProfile(context, current.getJid(), current.getName(), current.getEmail(), picture);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Asks the server for the user's profile the first time it is asked for; listeners added for
     * this user hear the result. Cells ask on every bind and bind again when the profile arrives.
     */
    public static void fetch(Context context, User user) {
        // The client is checked before the jid is recorded, so a call made while no client exists
        // does not use up the jid's single request.
        TokTvClient client = TokTvClient.getInstance();
        if (user == null || client == null) {
            return;
        }
        synchronized (fetched) {
            // add returns false for a jid already requested, so repeated binds send nothing.
            if (!fetched.add(user.getJid())) {
                return;
            }
        }
        client.fetchProfile(user.getJid());
    }

    public static void addListener(ChangeListener listener) {
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    public static void removeListener(ChangeListener listener) {
        synchronized (changeListeners) {
            changeListeners.remove(listener);
        }
    }

    public static void addListener(FriendStatusListener listener) {
        synchronized (friendStatusListeners) {
            if (!friendStatusListeners.contains(listener)) {
                friendStatusListeners.add(listener);
            }
        }
    }

    public static void removeListener(FriendStatusListener listener) {
        synchronized (friendStatusListeners) {
            friendStatusListeners.remove(listener);
        }
    }

    public static void addListener(User user, UserListener listener) {
        synchronized (userListeners) {
            // Listeners are kept by jid and stay referenced until removed with a User of the same
            // jid; an empty list is dropped on removal.
            List<UserListener> list = userListeners.get(user.getJid());
            if (list == null) {
                list = new ArrayList<>();
                userListeners.put(user.getJid(), list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public static void removeListener(User user, UserListener listener) {
        synchronized (userListeners) {
            List<UserListener> list = userListeners.get(user.getJid());
            if (list != null) {
                list.remove(listener);
                if (list.isEmpty()) {
                    userListeners.remove(user.getJid());
                }
            }
        }
    }

    /**
     * The loader queries off the main thread and requeries after each ChangeListener notification
     * while it is started.
     */
    public static Loader<Cursor> createCursorLoader(Context context, String query, UserSelection[] selections,
                                                    UserSort[] sorts, int limit) {
        return new UsersLoader(context, query, selections, sorts, limit);
    }

    /* --- updates from the server --- */

    public static void updateFriend(Context context, String jid, String name, User.FriendStatus status, boolean bot,
                                    boolean permanent) {
        // Replaces status, bot flag and capabilities as given; a null or empty name keeps the old
        // name. Non-bots get TALK and permanent adds PERMANENT, so a permanent bot has only
        // PERMANENT.
        User user = getUser(context, jid);
        // Compared before the setter runs, so listeners can tell a status change apart from a
        // plain refresh.
        boolean statusChanged = user.getFriendStatus() != status;
        if (name != null && !name.isEmpty()) {
            user.setName(name);
        }
        user.setFriendStatus(status);
        user.setBot(bot);
        Set<User.Capability> caps = EnumSet.noneOf(User.Capability.class);
        if (!bot) {
            caps.add(User.Capability.TALK);
        }
        if (permanent) {
            caps.add(User.Capability.PERMANENT);
        }
        user.setCapabilities(caps);
        storeUser(context, user);
        notifyUser(user, statusChanged);
    }

    public static void removeFriend(Context context, String jid) {
        User user = getUser(context, jid);
        // A user already out of the roster and offline needs no write or notification.
        if (user.getFriendStatus() == User.FriendStatus.NONE && !user.isOnline()) {
            return;
        }
        user.setFriendStatus(User.FriendStatus.NONE);
        user.setOnline(false);
        storeUser(context, user);
        notifyUser(user, true);
    }

    public static void setOnline(Context context, String jid, boolean online) {
        User user = getUser(context, jid);
        // Repeating the current presence causes no write and no notification.
        if (user.isOnline() == online) {
            return;
        }
        user.setOnline(online);
        storeUser(context, user);
        notifyUser(user, false);
    }

    /**
     * Non-empty name and e-mail replace the old values. A non-empty picture is written to the
     * cache directory under the hex hash of the jid, so a hash of 0x1a2b gives "1a2b.jpg".
     */
    public static void updateProfile(Context context, String jid, String name, String email, byte[] picture) {
        User user = getUser(context, jid);
        if (name != null && !name.isEmpty()) {
            user.setName(name);
        }
        if (email != null && !email.isEmpty()) {
            user.setEmail(email);
        }
        if (picture != null && picture.length > 0) {
            File dir = new File(context.getCacheDir(), "toktv-users");
            File file = new File(dir, Integer.toHexString(user.getJid().hashCode()) + ".jpg");
            FileOutputStream out = null;
            try {
                // If the write fails, picturePath and avatarUrl keep their old values and the
                // error is only logged.
                dir.mkdirs();
                out = new FileOutputStream(file);
                out.write(picture);
                user.setPicturePath(file.getAbsolutePath());
                // avatarUrl becomes a file: URI of the cached copy, replacing any server URL it
                // held.
                user.setAvatarUrl(file.toURI().toString());
            } catch (IOException e) {
                Log.w(TAG, "unable to store picture of " + jid, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // A profile leaves the stored friend status and presence as they are.
        if (db(context).update(TABLE, profileValues(user), "jid = ?", new String[]{user.getJid()}) == 0) {
            // Zero rows updated means the user was never stored, so a full row with the current
            // status and presence is inserted. storeUser notifies ChangeListeners itself, which is
            // why only the else branch calls notifyChanged.
            storeUser(context, user);
        } else {
            notifyChanged();
        }
        notifyUser(user, false);
    }

    /**
     * Profile columns only. display_name is derived now from name, e-mail and username, and both
     * writers, storeUser and updateProfile, use this method so it stays current.
     */
    private static ContentValues profileValues(User user) {
        ContentValues v = new ContentValues();
        v.put("name", user.getName());
        v.put("email", user.getEmail());
        v.put("display_name", user.getDisplayName());
        v.put("picture_url", user.getPictureUrl());
        v.put("avatar_url", user.getAvatarUrl());
        v.put("picture_path", user.getPicturePath());
        return v;
    }

    /**
     * Credentials live only in the User object and are never written to the table; clearFriends
     * wipes them from every cached user.
     */
    public static void setSessionCredentials(User user, String token, String secret) {
        user.setCredentials(token, secret);
    }

    /**
     * Forgets friend status and presence of everyone, as after a logout.
     */
    public static void clearFriends(Context context) {
        // One statement resets every row, then each cached User is reset to match. Only
        // ChangeListeners are told; friend-status and per-user listeners are not.
        ContentValues v = new ContentValues();
        v.put("friend_status", User.FriendStatus.NONE.ordinal());
        v.put("online", 0);
        db(context).update(TABLE, v, null, null);
        synchronized (users) {
            for (User user : users.values()) {
                user.setFriendStatus(User.FriendStatus.NONE);
                user.setOnline(false);
                user.setCredentials(null, null);
            }
        }
        notifyChanged();
    }

    /**
     * If unescaping throws, the input is returned unchanged, so a display name can still be shown.
     */
    public static String unescapeLocalpart(String localpart) {
        try {
            return XmppStringUtils.unescapeLocalpart(localpart);
        } catch (RuntimeException e) {
            return localpart;
        }
    }

    /* --- internals --- */

    static String toBareJid(Context context, String jid) throws InvalidJidException {
        // Trims, drops any resource after the first '/', and rejects input that is empty, starts
        // or ends with '@', has more than one '@' or contains a space. A bare username gets the
        // SDK domain, then the result is lower-cased. For example, " Alice@Host/phone" gives
        // "alice@host", and "bob" gives "bob@" followed by the domain.
        if (jid == null) {
            throw new InvalidJidException("null jid");
        }
        String s = jid.trim();
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        if (s.isEmpty() || s.startsWith("@") || s.endsWith("@") || s.indexOf('@') != s.lastIndexOf('@')
                || s.contains(" ")) {
            throw new InvalidJidException("invalid jid: " + jid);
        }
        if (s.indexOf('@') < 0) {
            s = s + "@" + TokTvClient.getDomain(context);
        }
        // Locale.US keeps lower-casing independent of the device language; under a Turkish locale,
        // for example, 'I' would otherwise not become 'i'.
        return s.toLowerCase(Locale.US);
    }

    private static void readRow(Cursor c, User user) {
        user.setName(string(c, "name"));
        user.setEmail(string(c, "email"));
        // friend_status is stored as an ordinal; a value outside the enum's range falls back to
        // NONE instead of throwing.
        int status = c.getInt(c.getColumnIndexOrThrow("friend_status"));
        User.FriendStatus[] values = User.FriendStatus.values();
        user.setFriendStatus(status >= 0 && status < values.length ? values[status] : User.FriendStatus.NONE);
        user.setOnline(c.getInt(c.getColumnIndexOrThrow("online")) != 0);
        user.setBot(c.getInt(c.getColumnIndexOrThrow("bot")) != 0);
        Set<User.Capability> caps = EnumSet.noneOf(User.Capability.class);
        String capsString = string(c, "capabilities");
        if (capsString != null) {
            // Names without a matching constant are skipped, so an empty column, which splits to a
            // single "", gives no capabilities.
            for (String name : capsString.split(",")) {
                for (User.Capability capability : User.Capability.values()) {
                    if (capability.name().equals(name)) {
                        caps.add(capability);
                    }
                }
            }
        }
        user.setCapabilities(caps);
        user.setPictureUrl(string(c, "picture_url"));
        user.setAvatarUrl(string(c, "avatar_url"));
        user.setPicturePath(string(c, "picture_path"));
    }

    /**
     * Returns null when the column is missing from the cursor's projection or holds SQL NULL,
     * unlike the getColumnIndexOrThrow reads.
     */
    private static String string(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    /**
     * The list is copied under its lock, so a listener can remove itself inside onChanged without
     * disturbing the loop.
     */
    private static void notifyChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ChangeListener> copy;
                synchronized (changeListeners) {
                    copy = new ArrayList<>(changeListeners);
                }
                for (ChangeListener l : copy) {
                    l.onChanged();
                }
            }
        });
    }

    /**
     * Friend-status listeners run before the jid's own listeners, in one main-thread task. Fields
     * are read when the task runs, so they may already reflect a later update.
     */
    private static void notifyUser(final User user, final boolean friendStatusChanged) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<FriendStatusListener> copy;
                synchronized (friendStatusListeners) {
                    copy = new ArrayList<>(friendStatusListeners);
                }
                for (FriendStatusListener l : copy) {
                    l.onUserUpdated(user, friendStatusChanged);
                }
                List<UserListener> perUser;
                synchronized (userListeners) {
                    List<UserListener> list = userListeners.get(user.getJid());
                    perUser = list == null ? new ArrayList<UserListener>() : new ArrayList<>(list);
                }
                for (UserListener l : perUser) {
                    l.onUserUpdated(user);
                }
            }
        });
    }

    /**
     * Keeps the last delivered cursor and closes any cursor it replaces or that arrives after a
     * reset or cancel.
     */
    private static final class UsersLoader extends AsyncTaskLoader<Cursor> implements ChangeListener {
        private final String query;
        private final UserSelection[] selections;
        private final UserSort[] sorts;
        private final int limit;
        private Cursor cursor;

        UsersLoader(Context context, String query, UserSelection[] selections, UserSort[] sorts, int limit) {
            super(context);
            this.query = query;
            this.selections = selections;
            this.sorts = sorts;
            this.limit = limit;
        }

        @Override
        public Cursor loadInBackground() {
            // Selections are joined with OR and then ANDed with the text search. For example,
            // FRIENDS_BOTH and FRIENDS_TO with the query "an" give (friend_status = 0 OR
            // friend_status = 1) AND (display_name LIKE ? OR email LIKE ?), with "%an%" bound
            // twice.
            StringBuilder where = new StringBuilder();
            List<String> args = new ArrayList<>();
            if (selections != null && selections.length > 0) {
                where.append('(');
                for (int i = 0; i < selections.length; i++) {
                    if (i > 0) {
                        where.append(" OR ");
                    }
                    where.append(selections[i].where);
                }
                where.append(')');
            }
            if (query != null && !query.trim().isEmpty()) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("(display_name LIKE ? OR email LIKE ?)");
                // The text is bound as an argument rather than pasted into the SQL, but '%' or '_'
                // in it still act as LIKE wildcards.
                String like = "%" + query.trim() + "%";
                args.add(like);
                args.add(like);
            }
            StringBuilder orderBy = new StringBuilder();
            if (sorts != null) {
                for (UserSort sort : sorts) {
                    if (orderBy.length() > 0) {
                        orderBy.append(", ");
                    }
                    orderBy.append(sort.orderBy);
                }
            }
            // A limit of zero or less means no limit.
            Cursor c = db(getContext()).query(TABLE, COLUMNS, where.length() > 0 ? where.toString() : null,
                    args.toArray(new String[0]), null, null, orderBy.length() > 0 ? orderBy.toString() : null,
                    limit > 0 ? String.valueOf(limit) : null);
            // getCount makes the query run now, on the loader thread, rather than when the UI
            // first reads the cursor.
            c.getCount();
            return c;
        }

        @Override
        public void deliverResult(Cursor data) {
            // A cursor that arrives after a reset has no owner, so it is closed at once.
            if (isReset()) {
                if (data != null) {
                    data.close();
                }
                return;
            }
            Cursor old = cursor;
            cursor = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
            // The old cursor is closed only after the new one has been delivered, so the UI is
            // never left holding a closed cursor.
            if (old != null && old != data && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // Registers on every start; addListener ignores duplicates, so restarts do not add
            // more registrations.
            addListener(this);
            if (cursor != null) {
                deliverResult(cursor);
            }
            // takeContentChanged is true when a change arrived while the loader was stopped, so
            // the cached cursor is shown first and then replaced by a fresh load.
            if (takeContentChanged() || cursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // The change listener stays registered while stopped, so a write during that time only
            // sets the flag that onStartLoading checks.
            cancelLoad();
        }

        @Override
        public void onCanceled(Cursor data) {
            if (data != null && !data.isClosed()) {
                data.close();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            removeListener(this);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }

        @Override
        public void onChanged() {
            // Runs on the main thread from notifyChanged; onContentChanged reloads now if the
            // loader is started, and otherwise leaves the change flagged for the next start.
            onContentChanged();
        }
    }
}
