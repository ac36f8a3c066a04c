package tv.tok.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class AdItem {
    private final String id;
    private final AdType ad;
    private final long expiresAt;

    public AdItem(String id, AdType ad, long expiresAt) {
        this.id = id;
        this.ad = ad;
        this.expiresAt = expiresAt;
    }

    /**
     * Reads an ad as the ad service sends it: id, type ("banner" or "video"), ttl in seconds and
     * the type's own fields. Returns null for an unknown type.
     */
    public static AdItem fromJson(String text, long now) throws JSONException {
        JSONObject json = new JSONObject(text);
        AdType ad = AdType.fromJson(json);
        if (ad == null)
            return null;
        long ttl = json.optLong("ttl", 0);
        return new AdItem(json.getString("id"), ad, ttl > 0 ? now + ttl * 1000L : Long.MAX_VALUE);
    }

    public String getId() {
        return id;
    }

    public AdType getAd() {
        return ad;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }
}
