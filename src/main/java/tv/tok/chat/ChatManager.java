/*
 * The store and messaging hub for chats. Each signed-in user gets a separate SQLite file, with a
 * shared file used while no user is known, and every read or write goes through db(context), which
 * first calls init. Incoming XMPP messages reach onIncoming through a per-connection
 * ConnectionHook, which buffers them until that connection is the client's current one. Outgoing
 * messages are stored as WIP rows and handed to ChatSendQueue as a MessageSendTask. Every change
 * calls notifyChanged, which refreshes live loaders and the chat, message and unread listeners on
 * the main thread.
 */
package tv.tok.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.loader.content.Loader;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.tok.AppConfig;
import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;
import tv.tok.session.UserSession;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.user.User;
import tv.tok.xmpp.MUCUser;
import tv.tok.xmpp.TokTvClient;

/**
 * Chats and messages of the signed-in user: stored in SQLite (one database per user), sent and
 * received over the XMPP connection of TokTvClient, with attachments moved through ChatFiles.
 */
public class ChatManager {
    /**
     * Namespace of the content, displayed and retract extensions that this class both sends and
     * reads.
     */
    static final String NS = "tok.tv:chat";
    /**
     * Activities are named by string and started with setClassName, so this class compiles without
     * a reference to the UI classes.
     */
    private static final String VFC_ACTIVITY = "tv.tok.ui.vfc.VFCActivity";
    private static final String CHAT_ACTIVITY = "tv.tok.ui.chat.ChatActivity";
    /**
     * Used while no own JID is known. keepSignedOut also writes listed VFC rooms here whatever
     * user is signed in.
     */
    private static final String SIGNED_OUT_DB = "toktv_chat.db";

    /**
     * Guards appContext, the databases map and listenedClient. It is also held around every
     * lookup-then-create of a chat row, so two threads cannot race to insert the same uid.
     */
    public static final Object lock = new Object();

    public interface ChatListener {
        void onChatLoaded(Chat chat);
    }

    public interface ChatUnreadListener {
        void onUnreadCountChanged(int count);
    }

    public interface AttachmentCallback<T> {
        void onSuccess(T result);

        void onError(Exception error);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by local chat id. A list is created on the first add and removed when it becomes
     * empty.
     */
    private static final Map<Integer, List<ChatListener>> chatListeners = new HashMap<>();
    /**
     * Keyed by local message id. These listeners still receive the chat of that message through
     * onChatLoaded, not the message itself.
     */
    private static final Map<Integer, List<ChatListener>> messageListeners = new HashMap<>();
    /**
     * Copy-on-write, so notifyChanged can iterate on the main thread while other threads add or
     * remove listeners.
     */
    private static final List<ChatUnreadListener> unreadListeners = new CopyOnWriteArrayList<>();
    /**
     * A weak set, so a loader that nobody holds any more can be collected even if it was never
     * reset. onStartLoading adds a loader and onReset removes it.
     */
    private static final Set<QueryLoader> loaders = java.util.Collections.newSetFromMap(new WeakHashMap<QueryLoader, Boolean>());
    /**
     * Maps a message id to its running download thread. An entry is what isReceiving reports.
     */
    private static final Map<Integer, Thread> downloads = new HashMap<>();

    private static Context appContext;
    private static final Map<String, Database> databases = new HashMap<>();
    /**
     * Local id of the chat on screen, or -1 for none. It is volatile because onIncoming reads it
     * on the connection's thread.
     */
    private static volatile int openChatId = -1;
    /**
     * The client whose status listener is installed, so init adds the listener only once per
     * client instance.
     */
    private static TokTvClient listenedClient;
    /**
     * Weak keys let a discarded connection and its hook be collected.
     */
    private static final Map<XMPPConnection, ConnectionHook> hooks = new WeakHashMap<>();

    static {
        // Registered in the static initializer, so every XMPP connection created after this class
        // loads gets a hook as soon as it exists. Messages that arrive before ChatManager is
        // initialized are therefore buffered instead of lost.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                hook(connection);
            }
        });
    }

    /**
     * Listens to the messages of one connection. Messages that arrive before the connection
     * becomes the SDK's (offline messages come right after sign-in) are kept until it does.
     */
    private static class ConnectionHook implements StanzaListener {
        /**
         * Held weakly because a strong reference from the hook, which is a value in the weak-keyed
         * hooks map, would keep the connection key alive forever.
         */
        private final java.lang.ref.WeakReference<XMPPConnection> connection;
        private final List<org.jivesoftware.smack.packet.Message> early = new ArrayList<>();

        ConnectionHook(XMPPConnection connection) {
            this.connection = new java.lang.ref.WeakReference<>(connection);
        }

        @Override
        public void processStanza(Stanza stanza) {
            if (!(stanza instanceof org.jivesoftware.smack.packet.Message)) {
                return;
            }
            synchronized (early) {
                // Messages are buffered while init has not run, or while this connection is not
                // yet the one TokTvClient currently returns.
                if (appContext == null || connection.get() != connection()) {
                    // The buffer is capped at 500 messages; further messages are dropped until
                    // flush runs.
                    if (early.size() < 500) {
                        early.add((org.jivesoftware.smack.packet.Message) stanza);
                    }
                    return;
                }
            }
            // Handled outside the lock, so the lock is held only for the check and database work
            // does not block flush.
            handle((org.jivesoftware.smack.packet.Message) stanza);
        }

        /**
         * Called from attachConnection. It empties the buffer under the lock only once this
         * connection is current, then replays the messages in arrival order outside the lock.
         */
        void flush() {
            List<org.jivesoftware.smack.packet.Message> pending;
            synchronized (early) {
                if (appContext == null || connection.get() != connection()) {
                    return;
                }
                pending = new ArrayList<>(early);
                early.clear();
            }
            for (org.jivesoftware.smack.packet.Message message : pending) {
                handle(message);
            }
        }

        /**
         * Any failure is logged and swallowed, so one bad stanza does not propagate out of the
         * connection's stanza listener.
         */
        private static void handle(org.jivesoftware.smack.packet.Message message) {
            try {
                onIncoming(message);
            } catch (Throwable t) {
                Log.e(AppConfig.logTag, "unable to handle incoming chat message", t);
            }
        }
    }

    /**
     * One hook per connection. The sync listener is added only when the hook is first made, so
     * repeated calls never add a second listener. Smack calls sync listeners in stanza order,
     * which keeps stored messages in sequence.
     */
    private static ConnectionHook hook(XMPPConnection connection) {
        synchronized (hooks) {
            ConnectionHook hook = hooks.get(connection);
            if (hook == null) {
                hook = new ConnectionHook(connection);
                hooks.put(connection, hook);
                connection.addSyncStanzaListener(hook, StanzaTypeFilter.MESSAGE);
            }
            return hook;
        }
    }

    private static final TokTvClient.ConnectionStatusListener connectionListener = new TokTvClient.ConnectionStatusListener() {
        @Override
        public void onConnectionStatusChanged(TokTvClient.ConnectionStatus status) {
            // On each CONNECTED status, buffered messages are replayed first. Room discovery then
            // runs on its own thread because its MUC queries block on the network.
            if (status == TokTvClient.ConnectionStatus.CONNECTED) {
                attachConnection();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        syncRooms();
                    }
                }, "TOK.tv-RoomSync").start();
            }
        }
    };

    /**
     * Stores the server's VFC rooms (the open rooms of its MUC service) with their names and
     * descriptions, and enters again the rooms the user has joined.
     */
    private static void syncRooms() {
        // appContext is read once, so a concurrent init cannot change it midway through the sync.
        Context context = appContext;
        XMPPConnection conn = connection();
        if (context == null || conn == null || !conn.isAuthenticated()) {
            return;
        }
        try {
            MultiUserChatManager mucs = MultiUserChatManager.getInstanceFor(conn);
            // Lists the rooms on the MUC domain. Members-only rooms, which include the group chats
            // createGroupChat configures, are skipped, so only open rooms become VFC entries.
            for (EntityBareJid room : mucs.getRoomsHostedBy(JidCreate.domainBareFrom(TokTvClient.getMucDomain(context))).keySet()) {
                RoomInfo info = mucs.getRoomInfo(room);
                if (info.isMembersOnly()) {
                    continue;
                }
                // create=true adds a VFC row for a room not seen before. The result is null when
                // the uid is already stored as another type.
                Chat chat = getChat(context, room.getLocalpart().toString(), true);
                if (chat != null) {
                    chat.name = info.getName();
                    chat.description = info.getDescription();
                    updateChatColumns(context, chat, new String[]{"name", "description"});
                    keepSignedOut(chat);
                }
            }
        } catch (Exception e) {
            // A listing failure is only logged; the loop below still refreshes the rooms already
            // joined.
            Log.w(AppConfig.logTag, "unable to list the VFC rooms", e);
        }
        // Every joined group or VFC room is refreshed from its last stored message date, or its
        // own timestamp when it has no messages.
        for (Chat chat : getRooms(context)) {
            if (chat.isJoined()) {
                tv.tok.sync.ChatSync.refresh(context, chat, lastMessageDate(context, chat));
            }
        }
    }

    /**
     * Keeps a listed VFC room in the store read while signed out, where it opens the VFC gate.
     */
    private static void keepSignedOut(Chat chat) {
        ContentValues values = new ContentValues();
        values.put("name", chat.name);
        values.put("description", chat.description);
        // Always writes to the signed-out store, whatever user owns the current store.
        SQLiteDatabase signedOut = db(SIGNED_OUT_DB);
        // Update first, and insert a new VFC row only when no row matched, so repeated syncs keep
        // one row per uid.
        if (signedOut.update("chats", values, "uid=?", new String[]{chat.getUid()}) == 0) {
            values.put("uid", chat.getUid());
            values.put("type", Chat.Type.VFC.ordinal());
            values.put("timestamp", System.currentTimeMillis());
            signedOut.insert("chats", null, values);
        }
    }

    /**
     * Counts everyone seen in a VFC room among its members.
     */
    private static final PresenceListener roomMembers = new PresenceListener() {
        @Override
        public void processPresence(Presence presence) {
            // Presences without a MUC user item or without the occupant's real JID are ignored, as
            // is a sender address without a local part.
            org.jivesoftware.smackx.muc.packet.MUCUser x = org.jivesoftware.smackx.muc.packet.MUCUser.from(presence);
            Context context = appContext;
            if (context == null || x == null || x.getItem() == null || x.getItem().getJid() == null
                    || presence.getFrom().getLocalpartOrNull() == null) {
                return;
            }
            // The room's local part is the chat uid, matching how syncRooms stores VFC rooms
            // through getChat.
            Chat chat = queryChat(context, "uid=?", new String[]{presence.getFrom().getLocalpartOrNull().toString()});
            if (chat != null) {
                // Merged one occupant at a time, so members seen earlier are kept and an existing
                // member's role is not changed.
                saveMembers(context, chat, java.util.Collections.singletonList(new MUCUser(x.getItem().getJid().asBareJid().toString(),
                        null, String.valueOf(x.getItem().getAffiliation()), null)), true);
            }
        }
    };

    /**
     * The group and VFC chats, the most recently active first.
     */
    public static List<Chat> getRooms(Context context) {
        List<Chat> rooms = new ArrayList<>();
        // Type is compared by ordinal, so this returns every GROUP and VFC row, joined or not.
        Cursor c = db(context).rawQuery(CHAT_QUERY + " WHERE c.type<>? ORDER BY c.timestamp DESC", new String[]{String.valueOf(Chat.Type.SINGLE.ordinal())});
        try {
            while (c.moveToNext()) {
                rooms.add(getChatFromCursor(c));
            }
        } finally {
            c.close();
        }
        return rooms;
    }

    // ---------------------------------------------------------------- setup

    static void init(Context context) {
        TokTvClient client;
        synchronized (lock) {
            // Falls back to the given context when it has no application context.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A different application context resets everything: open stores are closed, the open
            // chat is forgotten and the status listener is installed again on the next client.
            if (appContext != app) {
                appContext = app;
                for (Database database : databases.values()) {
                    database.close();
                }
                databases.clear();
                openChatId = -1;
                listenedClient = null;
            }
            client = TokTvClient.getInstance();
            // Nothing is added when there is no client or when the client is the one already
            // listened to. The listener is added after the lock is released.
            if (client == null || client == listenedClient) {
                client = null;
            } else {
                listenedClient = client;
            }
        }
        if (client != null) {
            client.addConnectionStatusListener(connectionListener, true);
        }
        // Runs on every init, so messages buffered by the current connection's hook are replayed
        // at the first chance.
        attachConnection();
    }

    static XMPPConnection connection() {
        TokTvClient client = TokTvClient.getInstance();
        return client != null ? client.getConnection() : null;
    }

    private static void attachConnection() {
        XMPPConnection conn = connection();
        if (conn != null) {
            hook(conn).flush();
        }
    }

    /**
     * Prefers the live connection's JID and falls back to the session user's, so the right user's
     * store opens even while offline.
     */
    static String ownJid() {
        XMPPConnection conn = connection();
        if (conn != null && conn.getUser() != null) {
            return conn.getUser().asBareJid().toString();
        }
        User user = UserSession.getCurrentUser();
        return user != null ? bare(user.getJid()) : null;
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        // Strips the resource and lowercases the rest, e.g. User@Host/phone becomes user@host. The
        // same form is stored as uid, sender and member, so string comparisons between them match.
        return (slash >= 0 ? jid.substring(0, slash) : jid).toLowerCase(java.util.Locale.ROOT);
    }

    private static SQLiteDatabase db(Context context) {
        init(context);
        String owner = ownJid();
        // One file per owner. Characters other than letters, digits, dot, underscore and dash
        // become underscores, so user@host gives toktv_chat_user_host.db.
        return db(owner == null ? SIGNED_OUT_DB : "toktv_chat_" + owner.replaceAll("[^A-Za-z0-9._-]", "_") + ".db");
    }

    /**
     * Each store stays open once opened: a query still running on one must not find it closed
     * when the owner changes.
     */
    private static SQLiteDatabase db(String name) {
        synchronized (lock) {
            Database database = databases.get(name);
            if (database == null) {
                database = new Database(appContext, name);
                databases.put(name, database);
            }
            // getWritableDatabase creates the file and runs onCreate on first use.
            return database.getWritableDatabase();
        }
    }

    private static class Database extends SQLiteOpenHelper {
        Database(Context context, String name) {
            // Version 1 with an empty onUpgrade, so raising the version leaves existing tables as
            // they are.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // uid is unique, so the lookup-then-insert in createChatEntry is backed by the
            // database. The type, direction, status and delivery columns hold enum ordinals.
            db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE NOT NULL, type INTEGER NOT NULL, "
                    + "group_subject TEXT, name TEXT, description TEXT, cover_url TEXT, trigger_type TEXT, joined INTEGER DEFAULT 0, "
                    + "timestamp INTEGER DEFAULT 0, unread INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL, stanza_id TEXT, "
                    + "direction INTEGER NOT NULL, type INTEGER NOT NULL, status INTEGER NOT NULL, delivery INTEGER NOT NULL, "
                    + "sender TEXT, date INTEGER NOT NULL, content TEXT, shown INTEGER DEFAULT 0)");
            // Serves the per-chat, date-ordered message queries used by the loaders and
            // lastMessageDate.
            db.execSQL("CREATE INDEX messages_chat ON messages (chat_id, date)");
            // The unique key makes a repeated displayed marker from the same user a no-op under
            // CONFLICT_IGNORE.
            db.execSQL("CREATE TABLE markers (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER NOT NULL, type INTEGER NOT NULL, "
                    + "user TEXT, timestamp INTEGER NOT NULL, UNIQUE (message_id, type, user))");
            // Allows one row per user per chat. REPLACE or IGNORE on insert then decides whether
            // an existing role is overwritten.
            db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL, user TEXT NOT NULL, "
                    + "role INTEGER NOT NULL, UNIQUE (chat_id, user))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---------------------------------------------------------------- chats

    private static final String CHAT_QUERY = "SELECT c.*, (SELECT COUNT(*) FROM members m WHERE m.chat_id=c._id) AS member_count FROM chats c";

    public static Chat getChatFromCursor(Cursor c) {
        int id = c.getInt(c.getColumnIndexOrThrow("_id"));
        // The type is rebuilt from its stored ordinal.
        Chat chat = new Chat(id, c.getString(c.getColumnIndexOrThrow("uid")), Chat.Type.values()[c.getInt(c.getColumnIndexOrThrow("type"))]);
        chat.subject = c.getString(c.getColumnIndexOrThrow("group_subject"));
        chat.name = c.getString(c.getColumnIndexOrThrow("name"));
        chat.description = c.getString(c.getColumnIndexOrThrow("description"));
        chat.coverUrl = c.getString(c.getColumnIndexOrThrow("cover_url"));
        chat.triggerType = c.getString(c.getColumnIndexOrThrow("trigger_type"));
        chat.joined = c.getInt(c.getColumnIndexOrThrow("joined")) != 0;
        long ts = c.getLong(c.getColumnIndexOrThrow("timestamp"));
        // 0, which is the column default, means no time was stored and gives null.
        chat.timestamp = ts > 0 ? new Date(ts) : null;
        chat.unreadCount = c.getInt(c.getColumnIndexOrThrow("unread"));
        // member_count is the subquery column of CHAT_QUERY, so the cursor must come from that
        // query or this throws.
        chat.memberCount = c.getInt(c.getColumnIndexOrThrow("member_count"));
        return chat;
    }

    private static Chat queryChat(Context context, String where, String[] args) {
        // where is pasted into the SQL, so values must go through args.
        Cursor c = db(context).rawQuery(CHAT_QUERY + " WHERE " + where, args);
        try {
            return c.moveToFirst() ? getChatFromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    public static Chat findChat(Context context, int chatId) {
        return queryChat(context, "_id=?", new String[]{String.valueOf(chatId)});
    }

    /**
     * Looks a chat up by its server id; with create, a missing one is made as a VFC room entry.
     */
    public static Chat getChat(Context context, String uid, boolean create) {
        if (uid == null) {
            return null;
        }
        Chat chat = queryChat(context, "uid=?", new String[]{uid});
        // Created under the lock, and createChatEntry looks the uid up again inside it, so
        // concurrent callers end up with the same row.
        if (chat == null && create) {
            synchronized (lock) {
                chat = createChatEntry(context, uid, Chat.Type.VFC);
            }
        }
        return chat;
    }

    /**
     * The one-to-one chat with a user, created on first use.
     */
    public static Chat getChat(Context context, User user) {
        // Uses the bare, lowercased JID as uid, the same form onIncoming uses for senders. Returns
        // null if that uid is already stored as a room.
        String uid = bare(user.getJid());
        Chat chat = queryChat(context, "uid=?", new String[]{uid});
        if (chat == null) {
            synchronized (lock) {
                chat = createChatEntry(context, uid, Chat.Type.SINGLE);
            }
        }
        return chat;
    }

    /**
     * Boolean form used for group creation and invitations; true gives GROUP.
     */
    static Chat createChatEntry(Context context, String uid, boolean group) {
        return createChatEntry(context, uid, group ? Chat.Type.GROUP : Chat.Type.SINGLE);
    }

    private static Chat createChatEntry(Context context, String uid, Chat.Type type) {
        SQLiteDatabase db = db(context);
        // An existing row of a different type gives null rather than a second row, since uid is
        // unique. Callers hold the lock, so the check and the insert happen together.
        Chat existing = queryChat(context, "uid=?", new String[]{uid});
        if (existing != null) {
            return existing.getType() == type ? existing : null;
        }
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("type", type.ordinal());
        values.put("timestamp", System.currentTimeMillis());
        long id = db.insert("chats", null, values);
        // insert returns -1 on failure, for example a uniqueness conflict.
        if (id < 0) {
            return null;
        }
        // -1 means no message changed; only chat listeners and loaders react.
        notifyChanged((int) id, -1);
        return findChat(context, (int) id);
    }

    /**
     * Only the named columns are written, taken from the chat object's fields. An unknown name
     * throws before anything is written.
     */
    static void updateChatColumns(Context context, Chat chat, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            switch (column) {
                case "group_subject":
                    values.put(column, chat.subject);
                    break;
                case "name":
                    values.put(column, chat.name);
                    break;
                case "description":
                    values.put(column, chat.description);
                    break;
                case "cover_url":
                    values.put(column, chat.coverUrl);
                    break;
                case "trigger_type":
                    values.put(column, chat.triggerType);
                    break;
                case "joined":
                    values.put(column, chat.joined ? 1 : 0);
                    break;
                default:
                    throw new IllegalArgumentException("unknown chat column " + column);
            }
        }
        db(context).update("chats", values, "_id=?", new String[]{String.valueOf(chat.getId())});
        notifyChanged(chat.getId(), -1);
    }

    static void updateChatTime(Context context, Chat chat, Date time) {
        ContentValues values = new ContentValues();
        values.put("timestamp", time.getTime());
        // The condition keeps the stored time from moving backwards, e.g. a history message older
        // than the current time leaves the row unchanged. The object still takes the given time.
        db(context).update("chats", values, "_id=? AND timestamp<?", new String[]{String.valueOf(chat.getId()), String.valueOf(time.getTime())});
        chat.timestamp = time;
    }

    static void saveMember(Context context, Chat chat, GroupChatMember member) {
        // A member without a user is skipped.
        if (member.getUser() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("chat_id", chat.getId());
        values.put("user", bare(member.getUser().getJid()));
        values.put("role", member.getRole().ordinal());
        // REPLACE overwrites a stored role, unlike the IGNORE used by saveMembers.
        db(context).insertWithOnConflict("members", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The count is reread from the database because the insert may have replaced a row rather
        // than added one.
        chat.memberCount = findChat(context, chat.getId()).memberCount;
        notifyChanged(chat.getId(), -1);
    }

    /**
     * Stores the room's members; with merge they are added to the stored ones, otherwise they
     * replace them (admins stay).
     */
    static void saveMembers(Context context, Chat chat, Collection<MUCUser> members, boolean merge) {
        SQLiteDatabase db = db(context);
        // One transaction, so readers never see the member list half replaced.
        db.beginTransaction();
        try {
            if (!merge) {
                // When not merging, everyone except admins is removed before the new list goes in;
                // admins stay even if they are missing from it.
                db.delete("members", "chat_id=? AND role<>?", new String[]{String.valueOf(chat.getId()), String.valueOf(GroupChatMember.Role.ADMIN.ordinal())});
            }
            if (members != null) {
                for (MUCUser member : members) {
                    if (member.getJid() == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("chat_id", chat.getId());
                    values.put("user", bare(member.getJid()));
                    // Owners are stored as ADMIN and everyone else as MEMBER.
                    values.put("role", (member.isOwner() ? GroupChatMember.Role.ADMIN : GroupChatMember.Role.MEMBER).ordinal());
                    // IGNORE keeps any role already stored, so a stored ADMIN is never lowered
                    // here.
                    db.insertWithOnConflict("members", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Chat stored = findChat(context, chat.getId());
        if (stored != null) {
            chat.memberCount = stored.memberCount;
        }
        notifyChanged(chat.getId(), -1);
    }

    static List<String> getMemberJids(Context context, Chat chat) {
        List<String> result = new ArrayList<>();
        // Ordered by row id, which is insertion order.
        Cursor c = db(context).query("members", new String[]{"user"}, "chat_id=?", new String[]{String.valueOf(chat.getId())}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    static void addStatus(Context context, Chat chat, Message.Content.Status.Kind kind, String actor, List<String> targets, String text) {
        // Status rows have no stanza id, use Delivery.NONE and are dated now; lastMessageDate
        // excludes them.
        insertMessage(context, chat, null, Message.Direction.STATUS, Message.Status.OK, Message.Delivery.NONE, actor, new Date(),
                new Message.Content.Status(kind, actor, targets, text));
    }

    /**
     * Records the creation in the chat and reports the new chat.
     */
    @SuppressWarnings("unchecked")
    static void notifyCreated(final AttachmentCallback callback, final Chat chat) {
        // The status row is written only once init has set appContext.
        if (appContext != null) {
            // The CREATED status names the creator and the stored members, with the subject as its
            // text.
            addStatus(appContext, chat, Message.Content.Status.Kind.CREATED, ownJid(), getMemberJids(appContext, chat), chat.getSubject());
        }
        if (callback != null) {
            // Callbacks always run on the main thread, whatever thread reports.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(chat);
                }
            });
        }
    }

    static void notifyError(final AttachmentCallback<?> callback, final Exception error) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static void notifySuccess(final AttachmentCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(null);
                }
            });
        }
    }

    /**
     * Creates a group chat room on the server with the given members; the callback gets the new
     * chat once its members are stored.
     */
    public static void createGroupChat(final Context context, final String subject, final User[] members, final AttachmentCallback<Chat> callback) {
        init(context);
        final TokTvClient client = TokTvClient.getInstance();
        // Receives the room JID or the error from the worker thread below.
        final GroupChatCreateCallback created = new GroupChatCreateCallback(context.getApplicationContext(), subject, UserSession.getCurrentUser(), client, callback);
        // Runs on its own thread because every MUC call below blocks on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XMPPConnection conn = connection();
                    if (conn == null || !conn.isAuthenticated()) {
                        throw new IllegalStateException("not connected");
                    }
                    List<Jid> jids = new ArrayList<>();
                    for (User member : members) {
                        jids.add(JidCreate.entityBareFrom(bare(member.getJid())));
                    }
                    // A random room name, g followed by the 32 hex digits of a UUID, on the MUC
                    // domain.
                    String room = "g" + UUID.randomUUID().toString().replace("-", "") + "@" + TokTvClient.getMucDomain(context);
                    MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(room));
                    // The nickname is the user's local part; onInvitation relies on this to turn
                    // an invitation relayed by the room back into the inviter's JID.
                    muc.create(nickname(conn));
                    org.jivesoftware.smackx.xdata.form.FillableForm form = muc.getConfigurationForm().getFillableForm();
                    // Fields are answered only if the server's form offers them. A persistent,
                    // members-only room survives while empty and keeps out non-members, which also
                    // keeps syncRooms from listing it as a VFC room.
                    if (form.getField("muc#roomconfig_persistentroom") != null) {
                        form.setAnswer("muc#roomconfig_persistentroom", true);
                    }
                    if (form.getField("muc#roomconfig_membersonly") != null) {
                        form.setAnswer("muc#roomconfig_membersonly", true);
                    }
                    muc.sendConfigurationForm(form);
                    muc.changeSubject(subject);
                    // Membership is granted before the invitations, so invitees can enter a
                    // members-only room.
                    muc.grantMembership(jids);
                    synchronized (lock) {
                        // Stored as GROUP under the lock. It is null when the room uid is already
                        // stored as another type; the chat then stays unstored while invitations
                        // still go out.
                        Chat chat = createChatEntry(context, room, true);
                        if (chat != null) {
                            chat.joined = true;
                            updateChatColumns(context, chat, new String[]{"joined"});
                            for (User member : members) {
                                GroupChatMember entry = new GroupChatMember();
                                entry.setChatId(chat.getId());
                                entry.setUser(member);
                                saveMember(context, chat, entry);
                            }
                        }
                    }
                    for (Jid jid : jids) {
                        muc.invite(jid.asEntityBareJidIfPossible(), subject);
                    }
                    // Success is reported with the room JID after the members are stored.
                    created.onSuccess(room);
                } catch (Exception e) {
                    created.onError(e);
                }
            }
        }, "TOK.tv-GroupChatCreate").start();
    }

    private static String roomJid(String uid) {
        // A bare room name gets the MUC domain; a uid that already contains @ is used as it is.
        return uid.indexOf('@') < 0 ? uid + "@" + TokTvClient.getMucDomain(appContext) : uid;
    }

    private static Resourcepart nickname(XMPPConnection conn) throws Exception {
        // Throws when the connection has no user yet.
        return Resourcepart.from(conn.getUser().getLocalpart().toString());
    }

    /**
     * Joins the group or VFC room of the chat, asking for history since the last stored message.
     */
    public static void joinChat(Context context, final Chat chat) {
        init(context);
        // ChatSync is handed the last message date, so only newer history is asked for.
        tv.tok.sync.ChatSync.refresh(context, chat, lastMessageDate(context, chat));
    }

    public static void syncChat(Context context, Chat chat) {
        init(context);
        tv.tok.sync.ChatSync.refresh(context, chat, lastMessageDate(context, chat));
    }

    /**
     * Enters the room of a group or VFC chat (on the calling thread); on entering, the room
     * sends the messages since the given date.
     */
    public static void joinRoom(Context context, Chat chat, Date since) throws Exception {
        XMPPConnection conn = connection();
        if (conn == null || !conn.isAuthenticated()) {
            throw new IllegalStateException("not connected");
        }
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(JidCreate.entityBareFrom(roomJid(chat.getUid())));
        // Locking the MultiUserChat instance keeps two threads from joining the same room at once.
        synchronized (muc) {
            if (!muc.isJoined()) {
                MucEnterConfiguration.Builder builder = muc.getEnterConfigurationBuilder(nickname(conn));
                if (since != null) {
                    // History starts one millisecond after the last stored message, so that
                    // message is not sent again.
                    builder.requestHistorySince(new Date(since.getTime() + 1));
                }
                if (chat.getType() == Chat.Type.VFC) {
                    // Only VFC rooms count their occupants as members.
                    muc.addParticipantListener(roomMembers);
                }
                muc.join(builder.build());
            }
        }
        // The joined flag is written once; later joins skip the update.
        if (!chat.joined) {
            chat.joined = true;
            updateChatColumns(context, chat, new String[]{"joined"});
        }
    }

    private static Date lastMessageDate(Context context, Chat chat) {
        // Status rows are excluded because they are dated locally and not by the server.
        Cursor c = db(context).rawQuery("SELECT MAX(date) FROM messages WHERE chat_id=? AND direction<>?", new String[]{String.valueOf(chat.getId()), String.valueOf(Message.Direction.STATUS.ordinal())});
        try {
            // With no messages, this is the chat's own timestamp, which for a new row is its
            // creation time.
            return c.moveToFirst() && !c.isNull(0) ? new Date(c.getLong(0)) : chat.getTimestamp();
        } finally {
            c.close();
        }
    }

    private static void onInvitation(String room, String inviter, String subject) {
        Context context = appContext;
        Chat chat;
        synchronized (lock) {
            // Checked before creating, so the CREATED status is added only for a room that is new
            // to this device.
            boolean known = queryChat(context, "uid=?", new String[]{bare(room)}) != null;
            // Null when the room uid is already stored as another type; the invitation is then
            // dropped.
            chat = createChatEntry(context, bare(room), true);
            if (chat == null) {
                return;
            }
            // The invitation's reason becomes the subject only when none is stored yet.
            if (subject != null && chat.subject == null) {
                chat.subject = subject;
                updateChatColumns(context, chat, new String[]{"group_subject"});
            }
            if (!known) {
                List<String> targets = new ArrayList<>();
                targets.add(ownJid());
                String actor = bare(inviter);
                if (actor != null && actor.equals(bare(room)) && inviter.indexOf('/') > 0) {
                    // The room relays the invitation from the inviter's nickname, which is the inviter's username.
                    actor = bare(inviter.substring(inviter.indexOf('/') + 1) + "@" + TokTvClient.getDomain(context));
                }
                addStatus(context, chat, Message.Content.Status.Kind.CREATED, actor, targets, subject);
            }
        }
        // No date is passed here, unlike joinChat and syncRooms.
        tv.tok.sync.ChatSync.refresh(context, chat, null);
    }

    /**
     * Marks the chat as the one on screen: its unread count is cleared and no notification is
     * raised for it until closeChat.
     */
    public static void openChat(Chat chat) {
        if (chat == null) {
            return;
        }
        // Set before clearing the count, so a message arriving in between is not counted as
        // unread.
        openChatId = chat.getId();
        // Before init the id is still recorded, but the count is not cleared and nobody is
        // notified.
        if (appContext != null) {
            ContentValues values = new ContentValues();
            values.put("unread", 0);
            db(appContext).update("chats", values, "_id=?", new String[]{String.valueOf(chat.getId())});
            notifyChanged(chat.getId(), -1);
        }
    }

    public static void closeChat(Chat chat) {
        // Clears only when the closed chat is the open one. Closing an older screen after a newer
        // one opened leaves the newer chat marked.
        if (chat != null && openChatId == chat.getId()) {
            openChatId = -1;
        }
    }

    /**
     * Opens the screen of a chat: VFC rooms in VFCActivity, others in ChatActivity.
     */
    public static void openChat(Context context, Chat chat, boolean newTask, Intent extras) {
        Intent intent;
        if (chat.getType() == Chat.Type.VFC) {
            intent = new Intent().setClassName(context, VFC_ACTIVITY);
            intent.putExtra("vfcId", chat.getUid());
        } else {
            intent = chatIntent(context, chat.getId());
        }
        // Only the extras of the given intent are copied; its action, data and flags are not.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        // A non-activity context needs NEW_TASK to start an activity.
        if (newTask || !(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent chatIntent(Context context, int chatId) {
        return new Intent().setClassName(context, CHAT_ACTIVITY).putExtra("chatId", chatId);
    }

    // ---------------------------------------------------------------- listeners

    private static <T> void add(Map<Integer, List<T>> map, int key, T listener) {
        synchronized (map) {
            List<T> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);
            }
            // The same listener added twice is kept once.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    private static <T> void remove(Map<Integer, List<T>> map, int key, T listener) {
        synchronized (map) {
            List<T> list = map.get(key);
            if (list != null) {
                list.remove(listener);
                // Empty lists are dropped, so the maps hold only keys that have listeners.
                if (list.isEmpty()) {
                    map.remove(key);
                }
            }
        }
    }

    private static <T> List<T> copy(Map<Integer, List<T>> map, int key) {
        synchronized (map) {
            List<T> list = map.get(key);
            // Returns a copy, so callbacks run without the map's lock and may remove themselves.
            return list == null ? new ArrayList<T>() : new ArrayList<>(list);
        }
    }

    public static void addChatListener(int chatId, ChatListener listener) {
        add(chatListeners, chatId, listener);
    }

    public static void removeChatListener(int chatId, ChatListener listener) {
        remove(chatListeners, chatId, listener);
    }

    public static void addListener(int messageId, ChatListener listener) {
        add(messageListeners, messageId, listener);
    }

    public static void removeListener(int messageId, ChatListener listener) {
        remove(messageListeners, messageId, listener);
    }

    public static void addUnreadListener(Context context, ChatUnreadListener listener, boolean notifyNow) {
        init(context);
        // Duplicates are skipped.
        if (!unreadListeners.contains(listener)) {
            unreadListeners.add(listener);
        }
        if (notifyNow) {
            // With notifyNow, the listener is called at once on the calling thread with the
            // current total.
            listener.onUnreadCountChanged(getUnreadCount(context));
        }
    }

    public static void removeUnreadListener(ChatUnreadListener listener) {
        unreadListeners.remove(listener);
    }

    public static int getUnreadCount(Context context) {
        // SUM over no rows is NULL, which getInt reads as 0.
        Cursor c = db(context).rawQuery("SELECT SUM(unread) FROM chats", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static void notifyChanged(final int chatId, final int messageId) {
        // Posted to the main thread, so loaders and listeners always run there and after the write
        // that caused them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<QueryLoader> current;
                synchronized (loaders) {
                    current = new ArrayList<>(loaders);
                }
                for (QueryLoader loader : current) {
                    // Every live loader is told, whatever chat changed. onContentChanged reloads a
                    // started loader and flags a stopped one for its next start.
                    loader.onContentChanged();
                }
                Context context = appContext;
                if (context == null) {
                    return;
                }
                // The chat is reread on the main thread; it is null when chatId is -1 or the row
                // is gone.
                Chat chat = chatId >= 0 ? findChat(context, chatId) : null;
                if (chatId >= 0) {
                    for (ChatListener l : copy(chatListeners, chatId)) {
                        l.onChatLoaded(chat);
                    }
                }
                // Message listeners receive the message's chat, not the message.
                if (messageId >= 0) {
                    for (ChatListener l : copy(messageListeners, messageId)) {
                        l.onChatLoaded(chat);
                    }
                }
                if (!unreadListeners.isEmpty()) {
                    // The unread total is read once and given to every unread listener.
                    int unread = getUnreadCount(context);
                    for (ChatUnreadListener l : unreadListeners) {
                        l.onUnreadCountChanged(unread);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- loaders and cursors

    private interface Query {
        Cursor run(SQLiteDatabase db);
    }

    /**
     * A cursor loader without a background thread: the query runs on whichever thread starts or
     * reloads it, which is the main thread when notifyChanged triggers it.
     */
    private static class QueryLoader extends Loader<Cursor> {
        private final Query query;
        private Cursor cursor;

        QueryLoader(Context context, Query query) {
            super(context);
            this.query = query;
        }

        @Override
        protected void onStartLoading() {
            // Registered on start, so notifyChanged can reach it.
            synchronized (loaders) {
                loaders.add(this);
            }
            if (cursor != null) {
                deliverResult(cursor);
            }
            // Reloads when content changed while stopped, or when nothing has been loaded yet.
            if (takeContentChanged() || cursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onForceLoad() {
            // The query runs on the calling thread; no background thread is used.
            Cursor result = query.run(db(getContext()));
            // getCount makes the cursor fill its window now rather than on first use by the UI.
            result.getCount();
            deliverResult(result);
        }

        @Override
        public void deliverResult(Cursor data) {
            // A reset loader closes whatever it receives.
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
            // The previous cursor is closed only after the new one is delivered, so the UI never
            // holds a closed cursor.
            if (old != null && old != data && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        protected void onReset() {
            synchronized (loaders) {
                loaders.remove(this);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
    }

    /**
     * The last messages of a chat, oldest first.
     */
    public static Loader<Cursor> createMessagesLoader(Context context, final int chatId, final int limit) {
        init(context);
        return new QueryLoader(context, new Query() {
            @Override
            public Cursor run(SQLiteDatabase db) {
                // The inner query takes the newest limit rows and the outer one reorders them
                // oldest first, with _id breaking ties on equal dates. For example, limit 50 over
                // 120 messages gives the last 50 in order.
                return db.rawQuery("SELECT * FROM (SELECT * FROM messages WHERE chat_id=? ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date ASC, _id ASC",
                        new String[]{String.valueOf(chatId), String.valueOf(limit)});
            }
        });
    }

    /**
     * The user's chats (VFC rooms once joined), the most recently active first.
     */
    public static Loader<Cursor> createChatsLoader(Context context) {
        init(context);
        return new QueryLoader(context, new Query() {
            @Override
            public Cursor run(SQLiteDatabase db) {
                // One-to-one and group chats always appear; VFC rooms only once joined.
                return db.rawQuery(CHAT_QUERY + " WHERE c.type<>? OR c.joined=1 ORDER BY c.timestamp DESC", new String[]{String.valueOf(Chat.Type.VFC.ordinal())});
            }
        });
    }

    public static Loader<Cursor> createMarkerLoader(Context context, final int messageId, final MessageMarker.Type type) {
        init(context);
        return new QueryLoader(context, new Query() {
            @Override
            public Cursor run(SQLiteDatabase db) {
                // Markers of one type for one message, earliest first.
                return db.query("markers", null, "message_id=? AND type=?", new String[]{String.valueOf(messageId), String.valueOf(type.ordinal())}, null, null, "timestamp ASC");
            }
        });
    }

    public static MessageMarker readMarker(Cursor cursor) {
        return new MessageMarker(
                MessageMarker.Type.values()[cursor.getInt(cursor.getColumnIndexOrThrow("type"))],
                cursor.getString(cursor.getColumnIndexOrThrow("user")),
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))));
    }

    public static Message.Direction getDirection(Cursor cursor) {
        // Enum values are rebuilt from the stored ordinals, so reordering Message enums would
        // misread stored rows.
        return Message.Direction.values()[cursor.getInt(cursor.getColumnIndexOrThrow("direction"))];
    }

    public static Message.Type getMessageType(Cursor cursor) {
        return Message.Type.values()[cursor.getInt(cursor.getColumnIndexOrThrow("type"))];
    }

    public static Message getMessage(Cursor cursor) {
        Message.Type type = getMessageType(cursor);
        // The content is parsed from its JSON according to the stored type.
        return new Message(
                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("chat_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("stanza_id")),
                getDirection(cursor),
                Message.Status.values()[cursor.getInt(cursor.getColumnIndexOrThrow("status"))],
                Message.Delivery.values()[cursor.getInt(cursor.getColumnIndexOrThrow("delivery"))],
                cursor.getString(cursor.getColumnIndexOrThrow("sender")),
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date"))),
                Message.Content.fromJson(type, cursor.getString(cursor.getColumnIndexOrThrow("content"))));
    }

    public static Message findMessage(Context context, int messageId) {
        return queryMessage(context, "_id=?", new String[]{String.valueOf(messageId)});
    }

    private static Message queryMessage(Context context, String where, String[] args) {
        Cursor c = db(context).query("messages", null, where, args, null, null, null);
        try {
            return c.moveToFirst() ? getMessage(c) : null;
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- storing messages

    private static Message insertMessage(Context context, Chat chat, String stanzaId, Message.Direction direction, Message.Status status,
                                         Message.Delivery delivery, String sender, Date date, Message.Content content) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chat.getId());
        values.put("stanza_id", stanzaId);
        values.put("direction", direction.ordinal());
        values.put("type", content.getType().ordinal());
        values.put("status", status.ordinal());
        values.put("delivery", delivery.ordinal());
        values.put("sender", sender);
        values.put("date", date.getTime());
        values.put("content", content.toJson());
        // The new row id is used both to notify and to reread the stored message.
        long id = db(context).insert("messages", null, values);
        // Moves the chat's activity time forward, never back.
        updateChatTime(context, chat, date);
        notifyChanged(chat.getId(), (int) id);
        return findMessage(context, (int) id);
    }

    private static void updateMessage(Context context, Message message, ContentValues values) {
        db(context).update("messages", values, "_id=?", new String[]{String.valueOf(message.getId())});
        // Both chat and message listeners hear about the change.
        notifyChanged(message.getChatId(), message.getId());
    }

    static void setStatus(Context context, Message message, Message.Status status, Message.Delivery delivery) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        // A null delivery leaves the stored value.
        if (delivery != null) {
            values.put("delivery", delivery.ordinal());
        }
        updateMessage(context, message, values);
    }

    static void setContent(Context context, Message message, Message.Content content) {
        ContentValues values = new ContentValues();
        values.put("content", content.toJson());
        updateMessage(context, message, values);
    }

    // ---------------------------------------------------------------- sending

    private static Message queueOutgoing(Context context, Chat chat, Message.Content content) {
        init(context);
        // A random stanza id is assigned now, so the room's echo and error replies can be matched
        // back to this row. The status stays WIP until the send task finishes.
        Message message = insertMessage(context, chat, UUID.randomUUID().toString(), Message.Direction.OUT, Message.Status.WIP,
                Message.Delivery.NONE, ownJid(), new Date(), content);
        // The task gets the application context because it may outlive the calling screen.
        ChatSendQueue.enqueue(new MessageSendTask(context.getApplicationContext(), chat, message));
        return message;
    }

    /**
     * Blank text is not sent.
     */
    public static void sendTextMessage(Context context, Chat chat, String text) {
        if (chat == null || text == null || text.trim().length() == 0) {
            return;
        }
        // The text is sent trimmed, e.g. "  hi " goes out as "hi".
        queueOutgoing(context, chat, new Message.Content.TextContent(text.trim()));
    }

    public static void sendSoundMessage(Context context, Chat chat, String iconUrl, String source, String soundId, String description) {
        if (chat == null || source == null) {
            return;
        }
        Message.Content.SoundContent content = new Message.Content.SoundContent();
        content.iconUrl = iconUrl;
        content.source = source;
        content.soundId = soundId;
        content.description = description;
        queueOutgoing(context, chat, content);
    }

    public static void sendPictureMessage(Context context, Chat chat, String uri, int orientation, int width, int height, byte[] thumbnail) {
        if (chat == null || uri == null) {
            return;
        }
        Message.Content.Picture content = new Message.Content.Picture();
        content.uri = uri;
        content.orientation = orientation;
        content.width = width;
        content.height = height;
        if (thumbnail != null) {
            // Only the thumbnail's bounds are decoded, which gives its size without building a
            // bitmap. Bytes that cannot be decoded are still kept, but the size stays unset.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, options);
            content.thumbnail = thumbnail;
            if (options.outWidth > 0 && options.outHeight > 0) {
                content.thumbnailWidth = options.outWidth;
                content.thumbnailHeight = options.outHeight;
            }
        }
        queueOutgoing(context, chat, content);
    }

    public static void sendAudioMessage(Context context, Chat chat, File file, String mimeType, long duration) {
        if (chat == null || file == null || !file.exists()) {
            return;
        }
        Message.Content.Audio content = new Message.Content.Audio();
        // Stored as a file uri; MessageSendTask uploads it when it runs.
        content.uri = Uri.fromFile(file).toString();
        content.mimeType = mimeType;
        content.duration = duration;
        queueOutgoing(context, chat, content);
    }

    public static void retryMessage(Context context, Chat chat, Message message) {
        // Only outgoing messages that are not already queued are retried.
        if (message.getDirection() != Message.Direction.OUT || ChatSendQueue.hasTask(message.getId())) {
            return;
        }
        if (chat == null) {
            chat = findChat(context, message.getChatId());
        }
        // The row is reset to WIP, then reread so the task sends the stored content, including any
        // URL saved by an earlier partial send.
        setStatus(context, message, Message.Status.WIP, Message.Delivery.NONE);
        Message current = findMessage(context, message.getId());
        if (chat != null && current != null) {
            ChatSendQueue.enqueue(new MessageSendTask(context.getApplicationContext(), chat, current));
        }
    }

    public static void retryMessage(Context context, int chatId, Message message) {
        retryMessage(context, findChat(context, chatId), message);
    }

    /**
     * Called once a running or queued send of the message was cancelled: with keep the message
     * stays as failed (it can be sent again), otherwise it is deleted.
     */
    public static void cancelUpload(Context context, Chat chat, Message message, boolean keep, AttachmentCallback<Void> callback) {
        try {
            if (keep) {
                setStatus(context, message, Message.Status.ERROR, Message.Delivery.NONE);
            } else {
                // The row is deleted outright, and listeners are told through the message id.
                db(context).delete("messages", "_id=?", new String[]{String.valueOf(message.getId())});
                notifyChanged(message.getChatId(), message.getId());
            }
            notifySuccess(callback);
        } catch (Exception e) {
            notifyError(callback, e);
        }
    }

    public static void cancelUpload(Context context, int chatId, Message message, boolean keep, AttachmentCallback<Void> callback) {
        cancelUpload(context, findChat(context, chatId), message, keep, callback);
    }

    /**
     * Stops the send or download of the message; then runs the callback on the main thread.
     */
    public static void cancelTransfer(Message message, Runnable callback) {
        // A true result ends here and leaves the callback to ChatSendQueue.
        if (ChatSendQueue.cancelTask(message.getId(), callback)) {
            return;
        }
        Thread download;
        synchronized (downloads) {
            // Removed before interrupting, so isReceiving turns false at once and the thread's
            // finally block leaves any newer entry alone.
            download = downloads.remove(message.getId());
        }
        if (download != null) {
            // The interrupt stops ChatFiles.copy at its next check, which deletes the partial
            // file.
            download.interrupt();
        }
        if (callback != null) {
            // Posted even when nothing was running.
            mainHandler.post(callback);
        }
    }

    public static boolean isReceiving(Message message) {
        synchronized (downloads) {
            return downloads.containsKey(message.getId());
        }
    }

    /**
     * Downloads the picture or voice message into the chat files and stores its local uri.
     */
    public static void receiveAttachment(final Context context, Chat chat, final Message message) {
        final String url;
        final Message.Content content = message.getContent();
        if (content instanceof Message.Content.Picture) {
            url = ((Message.Content.Picture) content).imageUrl;
        } else if (content instanceof Message.Content.Audio) {
            url = ((Message.Content.Audio) content).url;
        } else {
            return;
        }
        if (url == null) {
            return;
        }
        // The check and insert happen under the downloads lock, so at most one download runs per
        // message.
        synchronized (downloads) {
            if (downloads.containsKey(message.getId())) {
                return;
            }
            final Context app = context.getApplicationContext();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One progress key per message, e.g. cm-42, obtained and released around each
                    // download.
                    String key = "cm-" + message.getId();
                    ProgressListener progress = ProgressRegistry.obtain(key);
                    try {
                        File file = ChatFiles.download(app, url, message.getChatId(), progress);
                        // Reread so changes made during the download are kept and only the local
                        // uri is added.
                        Message current = findMessage(app, message.getId());
                        if (current != null) {
                            Message.Content updated = current.getContent();
                            String uri = Uri.fromFile(file).toString();
                            if (updated instanceof Message.Content.Picture) {
                                ((Message.Content.Picture) updated).uri = uri;
                            } else if (updated instanceof Message.Content.Audio) {
                                ((Message.Content.Audio) updated).uri = uri;
                            }
                            // Removed before saving, so listeners woken by setContent already see
                            // isReceiving as false.
                            synchronized (downloads) {
                                downloads.remove(message.getId());
                            }
                            setContent(app, current, updated);
                        }
                    } catch (Exception e) {
                        Log.w(AppConfig.logTag, "attachment download failed", e);
                    } finally {
                        ProgressRegistry.release(key, progress);
                        synchronized (downloads) {
                            // Only this thread's own entry is removed; a cancelled download's
                            // entry was already taken out by cancelTransfer.
                            if (downloads.get(message.getId()) == Thread.currentThread()) {
                                downloads.remove(message.getId());
                            }
                        }
                        // Notified in every case, so the UI leaves its receiving state after a
                        // failure too.
                        notifyChanged(message.getChatId(), message.getId());
                    }
                }
            }, "TOK.tv-ChatDownload");
            downloads.put(message.getId(), thread);
            thread.start();
        }
    }

    public static void receiveAttachment(Context context, int chatId, Message message) {
        receiveAttachment(context, findChat(context, chatId), message);
    }

    /**
     * Deletes a message here; with remote, a sent message is also withdrawn from the other side.
     */
    public static void deleteMessage(final Context context, final Chat chat, final Message message, final boolean remote, final AttachmentCallback<Void> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A retract goes out only for a sent message that reached OK; any other
                    // message is deleted only here.
                    if (remote && message.getDirection() == Message.Direction.OUT && message.getStatus() == Message.Status.OK && chat != null) {
                        StandardExtensionElement retract = StandardExtensionElement.builder("retract", NS)
                                .addAttribute("id", message.getStanzaId()).build();
                        send(chat, StanzaBuilder.buildMessage(UUID.randomUUID().toString()).addExtension(retract));
                    }
                    // Also stops any queued send of this message; there is no callback for that.
                    ChatSendQueue.cancelTask(message.getId(), null);
                    // Markers are deleted before the message they point to.
                    db(context).delete("markers", "message_id=?", new String[]{String.valueOf(message.getId())});
                    db(context).delete("messages", "_id=?", new String[]{String.valueOf(message.getId())});
                    notifyChanged(message.getChatId(), message.getId());
                    notifySuccess(callback);
                } catch (Exception e) {
                    notifyError(callback, e);
                }
            }
        }, "TOK.tv-ChatDelete").start();
    }

    /**
     * An incoming message shown on screen is marked displayed once, and the sender is told.
     */
    public static void onMessageShown(Context context, final Chat chat, final Message message) {
        if (chat == null || message.getDirection() != Message.Direction.IN || message.getStanzaId() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("shown", 1);
        // shown=0 makes this a one-time switch: a second call updates no row and returns before
        // sending.
        int updated = db(context).update("messages", values, "_id=? AND shown=0", new String[]{String.valueOf(message.getId())});
        if (updated == 0) {
            return;
        }
        // The network send runs on its own thread, since the caller may be the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StandardExtensionElement displayed = StandardExtensionElement.builder("displayed", NS)
                            .addAttribute("id", message.getStanzaId())
                            .addAttribute("by", ownJid()).build();
                    send(chat, StanzaBuilder.buildMessage(UUID.randomUUID().toString()).addExtension(displayed));
                } catch (Exception e) {
                    Log.w(AppConfig.logTag, "unable to send displayed marker", e);
                }
            }
        }, "TOK.tv-ChatMarker").start();
    }

    static void send(Chat chat, MessageBuilder builder) throws Exception {
        XMPPConnection conn = connection();
        if (conn == null || !conn.isAuthenticated()) {
            throw new IllegalStateException("not connected");
        }
        // One-to-one messages go to the bare JID as chat type. Room messages go as groupchat after
        // joinRoom, since a room only accepts messages from its occupants.
        if (chat.getType() == Chat.Type.SINGLE) {
            builder.to(JidCreate.entityBareFrom(chat.getUid())).ofType(org.jivesoftware.smack.packet.Message.Type.chat);
        } else {
            // Joins with no history date if this client is not in the room yet.
            joinRoom(appContext, chat, null);
            builder.to(JidCreate.entityBareFrom(roomJid(chat.getUid()))).ofType(org.jivesoftware.smack.packet.Message.Type.groupchat);
        }
        conn.sendStanza(builder.build());
    }

    /**
     * Sends one queued message: a local attachment is uploaded first, then the stanza goes out.
     */
    private static class MessageSendTask extends ChatSendTask {
        MessageSendTask(Context context, Chat chat, Message message) {
            super(context, chat, message);
        }

        @Override
        protected void doSend(ProgressListener progress) throws InterruptedException {
            try {
                Message.Content content = message.getContent();
                String body;
                if (content instanceof Message.Content.Picture) {
                    Message.Content.Picture picture = (Message.Content.Picture) content;
                    // An image that was already uploaded is not uploaded again on a retry.
                    if (picture.imageUrl == null) {
                        // The upload fills 0–95% of the progress, leaving the last 5% for the
                        // send.
                        picture.imageUrl = ChatFiles.upload(context, Uri.parse(picture.uri), "image/jpeg", progress.mapRange(0, 95));
                        // The served URL is stored at once, so a later retry skips the upload.
                        setContent(context, message, picture);
                    }
                    body = picture.imageUrl;
                } else if (content instanceof Message.Content.Audio) {
                    Message.Content.Audio audio = (Message.Content.Audio) content;
                    if (audio.url == null) {
                        audio.url = ChatFiles.upload(context, Uri.parse(audio.uri), audio.mimeType, progress.mapRange(0, 95));
                        setContent(context, message, audio);
                    }
                    body = audio.url;
                } else if (content instanceof Message.Content.SoundContent) {
                    Message.Content.SoundContent sound = (Message.Content.SoundContent) content;
                    if (!ChatFiles.isRemote(sound.source)) {
                        // The sound file takes progress from 0 to 60% and the icon from 60 to 95%.
                        sound.source = ChatFiles.upload(context, ChatFiles.toUri(sound.source), "audio/mpeg", progress.mapRange(0, 60));
                        setContent(context, message, sound);
                    }
                    if (sound.iconUrl != null && !ChatFiles.isRemote(sound.iconUrl)) {
                        sound.iconUrl = ChatFiles.upload(context, ChatFiles.toUri(sound.iconUrl), "image/png", progress.mapRange(60, 95));
                        setContent(context, message, sound);
                    }
                    // The plain body is the description, or else the source URL, for clients that
                    // ignore the extension.
                    body = sound.description != null ? sound.description : sound.source;
                } else {
                    body = content.getPreview();
                }
                // Checked after the uploads, so a cancel between upload and send sends nothing.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // Copied through JSON, so clearing the local uris does not touch the stored
                // message's content.
                Message.Content wire = Message.Content.fromJson(content.getType(), content.toJson());
                // Local uris point to this device's storage and are left out of what is sent.
                if (wire instanceof Message.Content.Picture) {
                    ((Message.Content.Picture) wire).uri = null;
                } else if (wire instanceof Message.Content.Audio) {
                    ((Message.Content.Audio) wire).uri = null;
                }
                StandardExtensionElement ext = StandardExtensionElement.builder("content", NS)
                        .addAttribute("type", content.getType().name())
                        .addAttribute("sender", ownJid())
                        .setText(wire.toJson()).build();
                // The stanza id is the stored one, so the room's echo and any error reply match
                // this row in onIncoming.
                send(chat, StanzaBuilder.buildMessage(message.getStanzaId()).setBody(body).addExtension(ext));
                progress.dispatchProgress(100);
                complete();
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                Log.w(AppConfig.logTag, "chat message send failed", e);
                // Other failures go to retry(true). InterruptedException is rethrown above as the
                // sign of cancellation.
                retry(true);
            }
        }

        @Override
        protected void onSuccess() {
            Message current = findMessage(context, message.getId());
            // Only a WIP message becomes OK. One that the room's echo already made OK, or one that
            // was cancelled, is left as it is.
            if (current != null && current.getStatus() == Message.Status.WIP) {
                setStatus(context, current, Message.Status.OK, Message.Delivery.OUT_NO_ACK);
            }
        }

        @Override
        protected void onFailure() {
            Message current = findMessage(context, message.getId());
            if (current != null) {
                setStatus(context, current, Message.Status.ERROR, Message.Delivery.NONE);
            }
        }
    }

    // ---------------------------------------------------------------- receiving

    private static void onIncoming(org.jivesoftware.smack.packet.Message stanza) {
        Context context = appContext;
        if (context == null || stanza.getFrom() == null) {
            return;
        }
        boolean group = stanza.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat;
        String me = ownJid();
        // An error stanza marks the outgoing message with the same stanza id as failed.
        if (stanza.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
            Message failed = stanza.getStanzaId() != null ? queryMessage(context, "stanza_id=? AND direction=?",
                    new String[]{stanza.getStanzaId(), String.valueOf(Message.Direction.OUT.ordinal())}) : null;
            if (failed != null) {
                setStatus(context, failed, Message.Status.ERROR, Message.Delivery.NONE);
            }
            return;
        }
        org.jivesoftware.smackx.muc.packet.MUCUser mucUser = org.jivesoftware.smackx.muc.packet.MUCUser.from(stanza);
        // A non-groupchat message carrying a MUC invite is an invitation relayed by the room; its
        // sender is the room JID.
        if (!group && mucUser != null && mucUser.getInvite() != null) {
            Jid inviter = mucUser.getInvite().getFrom();
            onInvitation(bare(stanza.getFrom().toString()), inviter != null ? inviter.toString() : null, mucUser.getInvite().getReason());
            return;
        }
        ExtensionElement contentExt = stanza.getExtension("content", NS);
        ExtensionElement displayedExt = stanza.getExtension("displayed", NS);
        ExtensionElement retractExt = stanza.getExtension("retract", NS);

        String from = bare(stanza.getFrom().toString());
        Chat chat;
        String sender;
        if (group) {
            // The room is matched by its full bare JID or by its local part, since VFC rows store
            // only the local part.
            String room = stanza.getFrom().getLocalpartOrNull() != null ? stanza.getFrom().getLocalpartOrNull().toString() : from;
            chat = queryChat(context, "uid=? OR uid=?", new String[]{from, room});
            if (chat == null) {
                return;
            }
            sender = null;
            if (contentExt instanceof StandardExtensionElement) {
                // The sender comes from the extension's sender or by attribute, else from the
                // occupant nickname in the resource.
                sender = bare(((StandardExtensionElement) contentExt).getAttributeValue("sender"));
            } else if (displayedExt instanceof StandardExtensionElement) {
                sender = bare(((StandardExtensionElement) displayedExt).getAttributeValue("by"));
            }
            if (sender == null && stanza.getFrom().getResourceOrNull() != null) {
                sender = stanza.getFrom().getResourceOrNull().toString();
            }
        } else {
            // Stanzas from the user's own bare JID are ignored.
            if (from.equals(me)) {
                return;
            }
            sender = from;
            // Stanzas with nothing to store are dropped before a chat row is created for the
            // sender.
            if (contentExt == null && displayedExt == null && retractExt == null && stanza.getBody() == null) {
                return;
            }
            synchronized (lock) {
                chat = queryChat(context, "uid=?", new String[]{from});
                if (chat == null) {
                    chat = createChatEntry(context, from, Chat.Type.SINGLE);
                }
            }
            if (chat == null) {
                return;
            }
        }

        if (displayedExt instanceof StandardExtensionElement) {
            // Displayed markers with no sender or from the user are ignored.
            if (sender == null || sender.equals(me)) {
                return;
            }
            String id = ((StandardExtensionElement) displayedExt).getAttributeValue("id");
            Message target = queryMessage(context, "stanza_id=? AND chat_id=? AND direction=?",
                    new String[]{String.valueOf(id), String.valueOf(chat.getId()), String.valueOf(Message.Direction.OUT.ordinal())});
            if (target != null) {
                ContentValues values = new ContentValues();
                values.put("message_id", target.getId());
                values.put("type", MessageMarker.Type.DISPLAYED.ordinal());
                values.put("user", sender);
                values.put("timestamp", System.currentTimeMillis());
                // A duplicate marker is ignored by the unique key, but the status is still set to
                // OUT_DISPLAYED.
                db(context).insertWithOnConflict("markers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                setStatus(context, target, Message.Status.OK, Message.Delivery.OUT_DISPLAYED);
            }
            return;
        }

        if (retractExt instanceof StandardExtensionElement) {
            String id = ((StandardExtensionElement) retractExt).getAttributeValue("id");
            Message target = queryMessage(context, "stanza_id=? AND chat_id=?", new String[]{String.valueOf(id), String.valueOf(chat.getId())});
            // In rooms, only the original sender, or any sender for a row without a sender, may
            // retract a message. In one-to-one chats the peer's retract removes any matching
            // message of that chat.
            if (target != null && (target.getSenderJid() == null || target.getSenderJid().equals(sender) || !group)) {
                db(context).delete("markers", "message_id=?", new String[]{String.valueOf(target.getId())});
                db(context).delete("messages", "_id=?", new String[]{String.valueOf(target.getId())});
                notifyChanged(chat.getId(), target.getId());
            }
            return;
        }

        Message.Content content;
        if (contentExt instanceof StandardExtensionElement) {
            StandardExtensionElement ext = (StandardExtensionElement) contentExt;
            Message.Type type;
            try {
                // An unknown or missing type name falls back to TEXT.
                type = Message.Type.valueOf(ext.getAttributeValue("type"));
            } catch (Exception e) {
                type = Message.Type.TEXT;
            }
            content = Message.Content.fromJson(type, ext.getText());
        } else if (stanza.getBody() != null) {
            // A plain body from other clients becomes text content.
            content = new Message.Content.TextContent(stanza.getBody());
        } else {
            return;
        }

        String stanzaId = stanza.getStanzaId();
        if (stanzaId != null) {
            // A stanza id already stored in this chat is a repeat or the room's echo of our own
            // message. An echo confirms a pending send.
            Message existing = queryMessage(context, "stanza_id=? AND chat_id=?", new String[]{stanzaId, String.valueOf(chat.getId())});
            if (existing != null) {
                if (existing.getDirection() == Message.Direction.OUT && existing.getStatus() != Message.Status.OK) {
                    setStatus(context, existing, Message.Status.OK, Message.Delivery.OUT_NO_ACK);
                }
                return;
            }
        }
        // The user's own room messages that are not already stored are skipped.
        if (group && me != null && me.equals(sender)) {
            return;
        }

        DelayInformation delay = DelayInformation.from(stanza);
        // Delayed messages, such as history or offline delivery, keep their original time.
        Date date = delay != null && delay.getStamp() != null ? delay.getStamp() : new Date();
        Message message = insertMessage(context, chat, stanzaId, Message.Direction.IN, Message.Status.OK, Message.Delivery.NONE, sender, date, content);

        // Unread counts and notifications apply only when the chat is not on screen and the
        // message is live, or delayed in a one-to-one chat. Replayed room history is stored but
        // not counted.
        if (chat.getId() != openChatId && (delay == null || !group)) {
            // Incremented in SQL, so two increments at once are both counted.
            db(context).execSQL("UPDATE chats SET unread=unread+1 WHERE _id=?", new Object[]{chat.getId()});
            notifyChanged(chat.getId(), -1);
            postNotification(context, chat, message);
        }
    }

    private static void postNotification(final Context context, final Chat chat, final Message message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                User sender = message.getSender();
                String title = sender != null ? sender.getDisplayName() : message.getSenderJid();
                // Room notifications read "sender @ room name"; one-to-one ones show only the
                // sender.
                if (chat.getType() != Chat.Type.SINGLE && chat.getName() != null) {
                    title = title + " @ " + chat.getName();
                }
                Intent intent = chatIntent(context, chat.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tapping opens ChatActivity on this chat's local id, for rooms as well.
                SystemNotification.post(context, SystemNotification.Type.MESSAGE, 0, title, message.getContent().getPreview(), null, null, intent);
            }
        });
    }
}
