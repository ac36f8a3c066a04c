/*
 * Holds the two ad kinds and the parser that picks one from the JSON "type" field. Banners carry
 * an image, a click target, a sound and a display duration. Video ads carry a URL and a skipped
 * flag that can change after parsing.
 */
package tv.tok.ads;

import org.json.JSONObject;

public abstract class AdType {

    /**
     * An unknown or missing type gives null, which AdItem.fromJson turns into a null item. Missing
     * string fields become null through optString(name, null).
     */
    static AdType fromJson(JSONObject json) {
        String type = json.optString("type");
        if ("banner".equals(type)) {
            return new BannerAd(json.optString("image", null), json.optString("click", null),
                    json.optString("sound", null), json.optInt("duration", BannerAd.DEFAULT_DURATION_SECONDS));
        } else if ("video".equals(type)) {
            return new VideoAd(json.optString("video", null));
        }
        return null;
    }

    public static class BannerAd extends AdType {
        static final int DEFAULT_DURATION_SECONDS = 5;

        private final String imageUrl;
        private final String clickUrl;
        private final String sound;
        private final int durationSeconds;

        public BannerAd(String imageUrl, String clickUrl, String sound, int durationSeconds) {
            this.imageUrl = imageUrl;
            this.clickUrl = clickUrl;
            this.sound = sound;
            // Zero or negative durations also fall back to the default. For example, "duration": 0
            // or -3 gives 5, while 8 stays 8.
            this.durationSeconds = durationSeconds > 0 ? durationSeconds : DEFAULT_DURATION_SECONDS;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getSound() {
            return sound;
        }

        public int getDurationSeconds() {
            return durationSeconds;
        }
    }

    public static class VideoAd extends AdType {
        private final String videoUrl;
        /**
         * Volatile, so a skip set on one thread is seen by another thread reading isSkipped.
         */
        private volatile boolean skipped;

        public VideoAd(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public boolean isSkipped() {
            return skipped;
        }

        public void setSkipped(boolean skipped) {
            this.skipped = skipped;
        }
    }
}
