/*
 * Full-screen incoming-call screen that shows the inviting user and reports the user's choice.
 * onStart reads the inviter from the launch intent, fills the name and avatar views, registers a
 * receiver for DISMISS_ACTION and announces ringtone_activity_started; onStop undoes the
 * registration and announces ringtone_activity_stopped. The accept, reject and reject-with-message
 * buttons each broadcast an event on ConferenceActions.EVENT_ACTION and then close the screen.
 */
package tv.tok.ui.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.conference.ConferenceActions;
import tv.tok.permission.PermissionHelper;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

public class RingtoneActivity extends BaseActivity
{
    private static final String TAG = AppConfig.logTag + ".RingtoneActivity";
    /**
     * The action is suffixed with AppConfig.codename, so it differs for each codename value.
     */
    public static final String DISMISS_ACTION = "toktv_ringtone_activity_dismiss:" + AppConfig.codename;

    private UserDisplayNameView nameView;
    private AvatarView avatarView;

    /**
     * Guards the unregister in onStop, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    public RingtoneActivity()
    {
        super(R.layout.toktv_activity_ringtone);
    }

    private void dismiss()
    {
        finish();
        // No enter animation for what lies beneath; this screen fades out.
        overridePendingTransition(0, R.anim.toktv_view_fade_out);
    }

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (DISMISS_ACTION.equals(action)) {
                dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        final Window window = getWindow();
        // Set before super.onCreate so the window can appear over the lock screen, dismiss the
        // keyguard, turn the screen on and keep it on while ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // When redirectIfNeeded() reports true, no views are looked up or wired.
        if (redirectIfNeeded()) {
            return;
        }

        nameView = findViewById(R.id.toktv_ringtone_name);
        avatarView = findViewById(R.id.toktv_ringtone_picture);

        findViewById(R.id.toktv_ringtone_reject).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onReject();
            }
        });
        findViewById(R.id.toktv_ringtone_accept).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAccept();

            }
        });
        findViewById(R.id.toktv_ringtone_rejectandchat).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onRejectWithMessage();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A screen already on its way out neither registers the receiver nor announces itself.
        if (redirectIfNeeded() || isFinishing()) {
            return;
        }
        final Intent intent = getIntent();
        final String inviter = intent.getStringExtra("inviter");
        // With no inviter the screen closes before registering anything, so onStop sends no
        // stopped event.
        if (StringUtils.isEmpty(inviter)) {
            finish();
            return;
        }

        final User user;
        try {
            user = UserManager.getUser(this, inviter);
        } catch (InvalidJidException e) {
            // A malformed inviter JID also closes the screen before the receiver is registered.
            Log.e(TAG, "Invalid JID received as inviter: " + inviter);
            finish();
            return;
        }
        nameView.setUser(user);
        avatarView.setUser(user);

        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, new IntentFilter(DISMISS_ACTION), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dismissReceiver, new IntentFilter(DISMISS_ACTION));
        }
        receiverRegistered = true;
        // Sent after the receiver is registered, so a DISMISS_ACTION sent in reply to this event
        // is received.
        final Intent event = new Intent(ConferenceActions.EVENT_ACTION);
        event.putExtra("event", "ringtone_activity_started");
        sendBroadcast(event);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (redirectIfNeeded()) {
            return;
        }
        // Only a start that sent "ringtone_activity_started" registered the receiver, so only
        // then is the stopped event sent.
        if (receiverRegistered) {
            unregisterReceiver(dismissReceiver);
            receiverRegistered = false;

            final Intent event = new Intent(ConferenceActions.EVENT_ACTION);
            event.putExtra("event", "ringtone_activity_stopped");
            sendBroadcast(event);
        }
    }

    @Override
    public void onBackPressed()
    {
        // back is ignored while the call is ringing
    }

    protected void onAccept()
    {
        // Accepting needs the microphone; if the user denies it, a reject event goes out instead
        // and a toast explains why.
        PermissionHelper.requestMicrophone(this, new PermissionHelper.PermissionCallback()
        {
            @Override
            public void onGranted()
            {
                final Intent event = new Intent(ConferenceActions.EVENT_ACTION);
                event.putExtra("event", "accept");
                sendBroadcast(event);

                dismiss();
            }

            @Override
            public void onDenied()
            {
                final Intent event = new Intent(ConferenceActions.EVENT_ACTION);
                event.putExtra("event", "reject");
                sendBroadcast(event);

                dismiss();

                Toast.makeText(RingtoneActivity.this, R.string.toktv_permission_recordaudio_missing, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void onReject()
    {
        // Declines with no message; the broadcast goes out before the screen finishes.
        final Intent event = new Intent(ConferenceActions.EVENT_ACTION);
        event.putExtra("event", "reject");
        sendBroadcast(event);

        dismiss();
    }

    protected void onRejectWithMessage()
    {
        final Intent event = new Intent(ConferenceActions.EVENT_ACTION);
        // Differs from onReject only in the event value sent.
        event.putExtra("event", "reject_message");
        sendBroadcast(event);

        dismiss();
    }
}
