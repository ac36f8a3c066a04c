/*
 * Holds notification settings as an array of immutable entries, each with a key, a display label
 * and an on/off flag.
 */
package tv.tok.xmpp.model;

public class NotificationSettings {

    public static class Entry {
        private final String key;
        private final String label;
        private final boolean enabled;

        public Entry(String key, String label, boolean enabled) {
            this.key = key;
            this.label = label;
            this.enabled = enabled;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The array is stored and returned as given, without a copy, so writes through getEntries are
     * seen by every holder.
     */
    private final Entry[] entries;

    public NotificationSettings(Entry[] entries) {
        this.entries = entries;
    }

    public Entry[] getEntries() {
        return entries;
    }
}
