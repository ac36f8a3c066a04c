/*
 * Models one chat message as fixed metadata (ids, direction, send status, delivery state, sender
 * jid, date) plus a Content payload whose subclass matches its Type. Content is stored as a JSON
 * string: toJson runs the subclass's write, and fromJson parses the string and dispatches on the
 * stored Type to that subclass's static read. Because of this, write and read of each subclass
 * must agree on key names. Parsing is lenient: bad or null data becomes an empty object, and
 * missing fields become null or a default. The sender User is resolved lazily from the jid and
 * cached.
 */
package tv.tok.chat;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.user.User;
import tv.tok.user.UserManager;

public class Message {
    public enum Direction {
        IN,
        OUT,
        STATUS
    }

    public enum Type {
        TEXT,
        STATUS,
        PICTURE,
        SOUND,
        AUDIO
    }

    public enum Status {
        OK,
        WIP,
        ERROR
    }

    public enum Delivery {
        NONE,
        OUT_NO_ACK,
        OUT_DISPLAYED
    }

    private final int id;
    private final int chatId;
    private final String stanzaId;
    private final Direction direction;
    private final Status status;
    private final Delivery delivery;
    private final String senderJid;
    private final Date date;
    private final Content content;
    /**
     * This is the only non-final field. It caches the lookup done by getSender.
     */
    private User sender;

    Message(int id, int chatId, String stanzaId, Direction direction, Status status, Delivery delivery, String senderJid, Date date, Content content) {
        this.id = id;
        this.chatId = chatId;
        this.stanzaId = stanzaId;
        this.direction = direction;
        this.status = status;
        this.delivery = delivery;
        this.senderJid = senderJid;
        this.date = date;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public int getChatId() {
        return chatId;
    }

    String getStanzaId() {
        return stanzaId;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * The type is not stored separately; it is taken from the content, so it cannot disagree with
     * the payload. This requires content to be non-null.
     */
    public Type getContentType() {
        return content.getType();
    }

    public Status getStatus() {
        return status;
    }

    public Delivery getDeliveryDetails() {
        return delivery;
    }

    String getSenderJid() {
        return senderJid;
    }

    public User getSender() {
        // The lookup uses AppConfig.appContext because no Context is passed in. A successful
        // lookup is kept, so later calls skip UserManager. If the lookup throws or returns null,
        // the field stays null and the next call tries again.
        if (sender == null && senderJid != null) {
            try {
                sender = UserManager.getUser(AppConfig.appContext, senderJid);
            } catch (Exception e) {
                sender = null;
            }
        }
        return sender;
    }

    public Date getDate() {
        return date;
    }

    public Content getContent() {
        return content;
    }

    public abstract static class Content {
        public abstract Type getType();

        /**
         * Each subclass puts its own keys into the object. A JSONException thrown here is rethrown
         * unchecked by toJson.
         */
        abstract void write(JSONObject json) throws JSONException;

        /**
         * Returns a short text standing for this content in a chat list.
         */
        abstract String getPreview();

        String toJson() {
            JSONObject json = new JSONObject();
            try {
                write(json);
            } catch (JSONException e) {
                // Wrapping the checked JSONException keeps toJson free of checked exceptions for
                // its callers.
                throw new IllegalStateException(e);
            }
            return json.toString();
        }

        static Content fromJson(Type type, String data) {
            JSONObject json;
            try {
                // Null data is parsed as "{}" and malformed data is replaced by an empty object.
                // Every read method therefore receives a JSONObject and falls back to its defaults
                // instead of failing.
                json = new JSONObject(data == null ? "{}" : data);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            switch (type) {
                case PICTURE:
                    return Picture.read(json);
                case SOUND:
                    return SoundContent.read(json);
                case AUDIO:
                    return Audio.read(json);
                case STATUS:
                    return Status.read(json);
                case TEXT:
                // TEXT, and any type without its own case, becomes text content, with a missing
                // "text" key reading as "".
                default:
                    return new TextContent(json.optString("text", ""));
            }
        }

        /**
         * Returns null when the key is absent, so an unknown size stays distinct from 0. Because
         * org.json put with a null value removes the key, a null Integer written by write comes
         * back as null here.
         */
        private static Integer optInt(JSONObject json, String key) {
            return json.has(key) ? json.optInt(key) : null;
        }

        private static String optString(JSONObject json, String key) {
            // isNull is true both for an absent key and for an explicit JSON null, so both give
            // null rather than a "null" string.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        public static class TextContent extends Content {
            private final String text;

            public TextContent(String text) {
                this.text = text;
            }

            public String getText() {
                return text;
            }

            @Override
            public Type getType() {
                return Type.TEXT;
            }

            @Override
            void write(JSONObject json) throws JSONException {
                // A null text removes the key, so such a message reads back through fromJson as
                // "".
                json.put("text", text);
            }

            @Override
            String getPreview() {
                return text;
            }
        }

        public static class Picture extends Content {
            /**
             * The fields are package-private so read and other code in this package can fill them
             * without setters.
             */
            String uri;
            String imageUrl;
            String link;
            Integer width;
            Integer height;
            Integer orientation;
            Integer thumbnailWidth;
            Integer thumbnailHeight;
            byte[] thumbnail;

            Picture() {
            }

            public String getUri() {
                return uri;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public String getLink() {
                return link;
            }

            public Integer getWidth() {
                return width;
            }

            public Integer getHeight() {
                return height;
            }

            public Integer getOrientation() {
                return orientation;
            }

            public Integer getThumbnailWidth() {
                return thumbnailWidth;
            }

            public Integer getThumbnailHeight() {
                return thumbnailHeight;
            }

            public byte[] getThumbnail() {
                return thumbnail;
            }

            @Override
            public Type getType() {
                return Type.PICTURE;
            }

            @Override
            void write(JSONObject json) throws JSONException {
                // JSON key names differ from some field names (url, thumbWidth, thumbHeight,
                // thumb), and read uses the same names. Null fields are left out of the object and
                // come back as null.
                json.put("uri", uri);
                json.put("url", imageUrl);
                json.put("link", link);
                json.put("width", width);
                json.put("height", height);
                json.put("orientation", orientation);
                json.put("thumbWidth", thumbnailWidth);
                json.put("thumbHeight", thumbnailHeight);
                if (thumbnail != null) {
                    // The thumbnail is stored as a single-line Base64 string and is omitted when
                    // there is none.
                    json.put("thumb", Base64.encodeToString(thumbnail, Base64.NO_WRAP));
                }
            }

            static Picture read(JSONObject json) {
                Picture p = new Picture();
                p.uri = optString(json, "uri");
                p.imageUrl = optString(json, "url");
                p.link = optString(json, "link");
                p.width = optInt(json, "width");
                p.height = optInt(json, "height");
                p.orientation = optInt(json, "orientation");
                p.thumbnailWidth = optInt(json, "thumbWidth");
                p.thumbnailHeight = optInt(json, "thumbHeight");
                String thumb = optString(json, "thumb");
                if (thumb != null) {
                    try {
                        // Base64.DEFAULT decoding accepts the NO_WRAP output written above.
                        // Invalid input throws IllegalArgumentException, which leaves the
                        // thumbnail null while keeping the other picture fields.
                        p.thumbnail = Base64.decode(thumb, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        p.thumbnail = null;
                    }
                }
                return p;
            }

            @Override
            String getPreview() {
                // The preview is a fixed symbol string, whatever the picture fields hold.
                return "\uD83D\uDCF7";
            }
        }

        public static class SoundContent extends Content {
            /**
             * soundId and description have no getters; they are reached through package access,
             * and description is also reached through getPreview.
             */
            String iconUrl;
            String source;
            String soundId;
            String description;

            SoundContent() {
            }

            public String getIconUrl() {
                return iconUrl;
            }

            public String getSource() {
                return source;
            }

            @Override
            public Type getType() {
                return Type.SOUND;
            }

            @Override
            void write(JSONObject json) throws JSONException {
                json.put("icon", iconUrl);
                json.put("source", source);
                json.put("id", soundId);
                json.put("description", description);
            }

            static SoundContent read(JSONObject json) {
                SoundContent s = new SoundContent();
                s.iconUrl = optString(json, "icon");
                s.source = optString(json, "source");
                s.soundId = optString(json, "id");
                s.description = optString(json, "description");
                return s;
            }

            @Override
            String getPreview() {
                // Prefers the sound's description and falls back to a fixed symbol string when it
                // is null.
                return description != null ? description : "\uD83D\uDD0A";
            }
        }

        public static class Audio extends Content {
            String uri;
            String url;
            String mimeType;
            /**
             * Duration is a primitive long, so a missing value reads back as 0 rather than null.
             */
            long duration;

            Audio() {
            }

            public String getUri() {
                return uri;
            }

            public long getDuration() {
                return duration;
            }

            @Override
            public Type getType() {
                return Type.AUDIO;
            }

            @Override
            void write(JSONObject json) throws JSONException {
                json.put("uri", uri);
                json.put("url", url);
                json.put("mime", mimeType);
                json.put("duration", duration);
            }

            static Audio read(JSONObject json) {
                Audio a = new Audio();
                a.uri = optString(json, "uri");
                a.url = optString(json, "url");
                a.mimeType = optString(json, "mime");
                // optLong returns 0 when "duration" is absent or cannot be read as a number.
                a.duration = json.optLong("duration", 0);
                return a;
            }

            @Override
            String getPreview() {
                return "\uD83C\uDFA4";
            }
        }

        public static class Status extends Content {
            public enum Kind {
                CREATED,
                JOINED,
                LEFT,
                SUBJECT
            }

            final Kind kind;
            final String actor;
            final List<String> targets;
            final String text;

            Status(Kind kind, String actor, List<String> targets, String text) {
                this.kind = kind;
                this.actor = actor;
                // A null targets list becomes an empty list, so getTargets never returns null.
                // ChatStatusMessage.extractUsers relies on this when it calls addAll. A non-null
                // list is kept as the caller passed it.
                this.targets = targets != null ? targets : new ArrayList<String>();
                this.text = text;
            }

            public Kind getKind() {
                return kind;
            }

            public String getActor() {
                return actor;
            }

            public List<String> getTargets() {
                return targets;
            }

            public String getText() {
                return text;
            }

            @Override
            public Type getType() {
                return Type.STATUS;
            }

            @Override
            void write(JSONObject json) throws JSONException {
                // The kind is stored by its enum name. A stored name that no longer matches a
                // constant reads back as SUBJECT.
                json.put("kind", kind.name());
                json.put("actor", actor);
                // The targets are written as a JSON array of strings, and read rebuilds the list
                // element by element.
                json.put("targets", new org.json.JSONArray(targets));
                json.put("text", text);
            }

            static Status read(JSONObject json) {
                Kind kind;
                try {
                    // A missing "kind" gives "" from optString, and valueOf throws
                    // IllegalArgumentException for it or for any unknown name. Either case falls
                    // back to SUBJECT.
                    kind = Kind.valueOf(json.optString("kind"));
                } catch (IllegalArgumentException e) {
                    kind = Kind.SUBJECT;
                }
                List<String> targets = new ArrayList<>();
                org.json.JSONArray array = json.optJSONArray("targets");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        targets.add(array.optString(i));
                    }
                }
                return new Status(kind, optString(json, "actor"), targets, optString(json, "text"));
            }

            @Override
            String getPreview() {
                // Status content with no text previews as "" rather than null.
                return text != null ? text : "";
            }
        }
    }
}
