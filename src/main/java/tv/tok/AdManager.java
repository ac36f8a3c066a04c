package tv.tok;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import tv.tok.ads.AdItem;
import tv.tok.ads.AdListenerRegistry;

/**
 * The SDK's end of the ad service: each ad message the service sends becomes an AdItem handed to
 * the registered ad listeners (the overlays).
 */
public class AdManager {
    private static final AdManager instance = new AdManager();

    private Context context;

    public static AdManager getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized boolean isInitialized() {
        return context != null;
    }

    /**
     * Returns the item handed on, or null when the SDK is not initialized, the message is
     * malformed or of an unknown type, or the ad has already expired.
     */
    public AdItem onAdMessage(String message) {
        if (!isInitialized())
            return null;

        AdItem item;
        try {
            item = AdItem.fromJson(message, System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e("TokTv.AdManager", "malformed ad message", e);
            return null;
        }
        if (item == null || item.isExpired())
            return null;

        AdListenerRegistry.getInstance().notifyAdReceived(item);
        return item;
    }
}
