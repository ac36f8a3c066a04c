package tv.tok;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import tv.tok.conference.ConferenceManager;

/**
 * The panel's hang-up button: ends the current call, with the busy dialog up until it has ended.
 */
class CloseCallListener implements View.OnClickListener {
    final TokTvOverlay overlay;

    CloseCallListener(TokTvOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onClick(View v) {
        if (!ConferenceManager.isInConference())
            return;

        TokTvAnalyticsHelper.trackEvent(overlay.activity, "Social", "Hangup", null, null);
        overlay.showProgressAsync();
        ConferenceManager.endConference(AppConfig.appContext, ConferenceManager.EndConferenceReason.HANGUP, new ConferenceManager.EndCallback() {
            @Override
            public void onConferenceEnded() {
                overlay.hideProgressAsync();
            }

            @Override
            public void onConferenceEndError(Exception e) {
                Log.e(AppConfig.logTag, "unable to end the call", e);
                overlay.hideProgressAsync();
                Toast.makeText(overlay.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
