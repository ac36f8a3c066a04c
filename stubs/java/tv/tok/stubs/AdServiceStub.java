package tv.tok.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AdManager;
import tv.tok.ads.AdItem;

/**
 * Stands in for the ad service: when a test or the example asks, it sends the SDK one ad message
 * (a banner or a video whose files the HTTP stand-in serves), as the service would.
 */
public final class AdServiceStub {
    private AdServiceStub() {
    }

    public static AdItem sendBanner(String id, String imageUrl, String clickUrl, String soundUrl, int durationSeconds) {
        try {
            JSONObject ad = new JSONObject();
            ad.put("id", id);
            ad.put("type", "banner");
            ad.put("image", imageUrl);
            ad.put("click", clickUrl);
            ad.put("sound", soundUrl);
            ad.put("duration", durationSeconds);
            return AdManager.getInstance().onAdMessage(ad.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static AdItem sendVideo(String id, String videoUrl) {
        try {
            JSONObject ad = new JSONObject();
            ad.put("id", id);
            ad.put("type", "video");
            ad.put("video", videoUrl);
            return AdManager.getInstance().onAdMessage(ad.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
