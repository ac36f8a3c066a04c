/*
 * Once the microphone is granted, this callback builds an intent for GroupPhotoActivity from the
 * host's social selfie provider and launches it through IntentLauncher, using the overlay's
 * activity as the context.
 */
package tv.tok;

import android.content.Intent;
import android.util.Log;

import tv.tok.permission.PermissionHelper;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;

/**
 * Opens the group photo once the microphone is granted, with the social selfie the host app
 * provides. Nothing opens without a provider or an upload address, or on denial.
 */
class RequestMicPermissionCallback implements PermissionHelper.PermissionCallback {

    /**
     * Each name becomes one extra on the intent. These are the same network names the provider's
     * getSocialSelfieShareText is asked for.
     */
    static final String[] SHARE_NETWORKS = {"default", "facebook", "twitter", "instagram", "wechat"};

    final TokTvOverlay overlay;

    RequestMicPermissionCallback(TokTvOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onGranted() {
        final TokTvSocialSelfieDataProvider provider = TokTv.getSocialSelfieDataProvider();
        // A missing provider yields a null address, so the single emptiness check below covers
        // both a missing provider and a missing URL.
        final String serverUrl = provider != null ? provider.getSocialSelfieServerURL() : null;
        if (StringUtils.isEmpty(serverUrl)) {
            Log.w(AppConfig.logTag, "no social selfie data provider or server URL, group photo not opened");
            return;
        }
        final Intent intent = new Intent(overlay.activity, GroupPhotoActivity.class);
        intent.putExtra("id", provider.getSocialSelfieId());
        intent.putExtra("serverURL", serverUrl);
        intent.putExtra("title", provider.getSocialSelfieTitle());
        // Each network gets its own extra, e.g. "shareText_twitter". A null text from the provider
        // is put on the intent as a null extra.
        for (String network : SHARE_NETWORKS) {
            intent.putExtra("shareText_" + network, provider.getSocialSelfieShareText(network));
        }
        IntentLauncher.launch(overlay.activity, intent);
    }

    @Override
    public void onDenied() {
    }
}
