/*
 * Receives the connectivity-change broadcast and tells TokTvClient whether a connected network is
 * now active; when no client instance exists, the broadcast is ignored.
 */
package tv.tok.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tv.tok.xmpp.TokTvClient;

/**
 * Tells TokTvClient when the network comes back, so a dropped session can sign in again.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @SuppressWarnings("deprecation")
    public static final String ACTION = ConnectivityManager.CONNECTIVITY_ACTION;

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        // The extra is only a fallback: when the ConnectivityManager is available, the active
        // network's connected state overrides it, so the answer reflects the network as it is when
        // the broadcast is received.
        boolean available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            available = info != null && info.isConnected();
        }
        TokTvClient client = TokTvClient.getInstance();
        if (client != null) {
            client.onNetworkAvailable(available);
        }
    }
}
