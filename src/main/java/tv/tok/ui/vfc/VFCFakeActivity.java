/*
 * Shows a placeholder chat screen, with a canned conversation built from string resources, for a
 * chat the user can't enter yet. onCreate picks one of two modes. LOCATION is used when fine
 * location permission is missing; otherwise LOGIN is used for an anonymous user. The screen
 * finishes with an error toast on a missing or unknown chat id, a logged-in user, or no sign-in
 * method. In LOCATION mode, granting the permission closes the screen, may open the chat and
 * pushes the location. In LOGIN mode, onResume and onPause pair the registration of a login
 * listener, so a completed login swaps this screen for the real room.
 */
package tv.tok.ui.vfc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.LoginStateManager;
import tv.tok.LoginStateManager.LoginStateListener;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.TokTvAuthHandler;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.UserSession;
import tv.tok.ui.chat.ChatSoundView;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.util.ColorResolver;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

public class VFCFakeActivity extends BaseActivity {

    /**
     * Set once in onCreate and left null when onCreate ends early, so every Type.X.equals(type)
     * check in callbacks and lifecycle methods then does nothing.
     */
    private enum Type {
        LOCATION, LOGIN
    }

    /**
     * Loaded in onCreate from the vfcId extra. It is non-null whenever type is set, because both
     * failed lookups return before type is assigned.
     */
    private Chat chat = null;
    private Type type = null;

    /**
     * Registered only in LOGIN mode. A login opens the room in place of the screen; a logout
     * closes it.
     */
    private final LoginStateListener loginListener = new LoginStateListener() {
        @Override
        public void onLoggedIn() {
            super.onLoggedIn();
            openRoom();
        }

        @Override
        public void onLoggedOut() {
            super.onLoggedOut();
            finish();
        }

        @Override
        public void onLoginStateChecked() {
            super.onLoginStateChecked();
        }
    };

    public VFCFakeActivity() {

        super(R.layout.toktv_activity_vfc_fake);
    }

    /**
     * Draws the name bold in nameColorRes and the message in messageColorRes. For name "Ann" and
     * message "hi" the content is "Ann hi": the name spans cover 0..3 and the message span covers
     * 3..6.
     */
    private void setHighlightedText(String name, String message, TextView textView, int nameColorRes, int messageColorRes) {
        // Length of the name and the split point between name and message, so the space between
        // them falls inside the message span.
        int spanEnd = name.length();
        String content = name + " " + message;

        Spannable spannable = new SpannableString(content);

        // The span's onClick is empty; updateDrawState only turns off the underline a clickable
        // span would otherwise draw.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, nameColorRes)), 0, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The message color goes through ColorResolver, while the name color above is read
        // straight from its color resource.
        spannable.setSpan(new ForegroundColorSpan(ColorResolver.resolveColor(this, messageColorRes)), spanEnd, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);

    }

    private void requestLocationPermission() {
        PermissionHelper.requestLocationPermission(this,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Acts only in LOCATION mode. The screen is finished first, and the chat
                        // is opened only when its trigger type is the location-permission one, so
                        // other triggers just close the screen.
                        if (Type.LOCATION.equals(type)) {
                            finish();

                            if ("vfc.location.permission".equals(chat.getTriggerType())) {
                                ChatManager.openChat(VFCFakeActivity.this, chat, false, null);
                            }

                            // The location update runs on every LOCATION grant, whether or not a
                            // chat was opened.
                            TokTvClient.getInstance().updateLocation();
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                });
    }

    /**
     * The sign-in rule, shared with the Me tab: a host auth handler is asked first, else Facebook
     * and e-mail sign-up are offered. Returns false when no sign-in method is available.
     */
    public static boolean showLoginActions(final Activity activity, View root) {
        // Three outcomes are possible. With a host handler, or with e-mail-only sign-up, only the
        // single button shows. With Facebook, the Facebook button shows, and the e-mail button is
        // either visible or kept invisible depending on whether e-mail sign-up is allowed.
        TextView actionSingleButton = root.findViewById(R.id.toktv_action_register);
        View actionFacebookButton = root.findViewById(R.id.toktv_action_register_facebook);
        TextView actionEmailButton = root.findViewById(R.id.toktv_action_register_email);

        final TokTvAuthHandler authHandler = TokTv.getAuthHandler();
        if (authHandler != null) {
            // Custom login system
            actionSingleButton.setVisibility(View.VISIBLE);
            actionFacebookButton.setVisibility(View.GONE);
            actionEmailButton.setVisibility(View.GONE);

            actionSingleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When the handler returns false, e-mail login opens instead, so the button
                    // always leads somewhere.
                    if (!authHandler.onLoginActionRequested(activity)) {
                        IntentLauncher.launch(activity, new Intent(activity, EmailLoginActivity.class));
                    }
                }
            });
        } else {
            // Default login system
            if (AppConfig.facebookAvailable) {
                // Using Facebook
                actionSingleButton.setVisibility(View.GONE);
                actionFacebookButton.setVisibility(View.VISIBLE);

                actionFacebookButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        IntentLauncher.launch(activity, new Intent(activity, FacebookLoginActivity.class));
                    }
                });
                if (TokTv.isEmailSignupAllowed()) {
                    actionEmailButton.setVisibility(View.VISIBLE);

                    actionEmailButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            IntentLauncher.launch(activity, new Intent(activity, EmailLoginActivity.class));
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the e-mail button's space in the layout.
                    actionEmailButton.setVisibility(View.INVISIBLE);
                }
            } else {
                // Using email / password signup
                if (TokTv.isEmailSignupAllowed()) {
                    actionSingleButton.setVisibility(View.VISIBLE);
                    actionFacebookButton.setVisibility(View.GONE);
                    actionEmailButton.setVisibility(View.GONE);

                    actionSingleButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            IntentLauncher.launch(activity, new Intent(activity, EmailLoginActivity.class));
                        }
                    });
                } else {
                    // With no handler, no Facebook and no e-mail sign-up, the views are left
                    // untouched; onCreate then shows an error and finishes.
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When redirectIfNeeded returns true, this and the other lifecycle methods stop early,
        // leaving chat and type unset.
        if (redirectIfNeeded())
            return;

        // Check chat ID
        Intent intent = getIntent();
        String vfcId = intent.getStringExtra("vfcId");

        // An absent or empty extra, and an id that ChatManager can't resolve, both end with the
        // same error toast and finish.
        if (StringUtils.isEmpty(vfcId)) {
            Log.e(AppConfig.logTag, "VFCActivity launched without vfcId parameter");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Looked up with false here; openRoom repeats the lookup by uid with true before opening
        // the room.
        chat = ChatManager.getChat(this, vfcId, false);
        if (chat == null) {
            Log.e(AppConfig.logTag, "VFCActivity launched with invalid vfcId parameter (" + vfcId + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setToolbarTitle(StringUtils.nullToEmpty(chat.getName()));
        setHomeEnabled(true);

        // Ask for the location permission first, otherwise prompt for login
        if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // LOCATION takes priority even for a logged-in user; the logged-in check runs only
            // once the permission is held.
            type = Type.LOCATION;
            findViewById(R.id.toktv_vfc_location_gears).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.toktv_vfc_fake_welcome)).setText(R.string.toktv_vfc_welcome_location_header);

            View actionView = findViewById(R.id.toktv_action_location);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestLocationPermission();
                }
            });
            TokTvAnalyticsHelper.trackScreenView(this, "VFC - Fake screen missing location permission");
        } else {
            // With the permission held and a user already logged in, there is nothing to prompt
            // for, so the screen closes with an error.
            if (UserSession.isLoggedIn()) {
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            type = Type.LOGIN;
            findViewById(R.id.toktv_vfc_registration_gears).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.toktv_vfc_fake_welcome)).setText(R.string.toktv_vfc_welcome_registration_header);

            // The decor view lets showLoginActions find the three action views anywhere in the
            // window.
            if (!showLoginActions(this, getWindow().getDecorView())) {
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            TokTvAnalyticsHelper.trackScreenView(this, "VFC - Fake screen anonymous user");
        }

        // Populating the welcome message
        TextView messageOne = findViewById(R.id.toktv_message_one);
        TextView messageTwo = findViewById(R.id.toktv_message_two);
        TextView messageThree = findViewById(R.id.toktv_message_three);
        TextView messageFour = findViewById(R.id.toktv_message_four);
        TextView messageFive = findViewById(R.id.toktv_message_five);

        String name1 = getString(R.string.toktv_vfc_welcome_username1);
        String name2 = getString(R.string.toktv_vfc_welcome_username2);
        String name3 = getString(R.string.toktv_vfc_welcome_username3);
        String message1 = getString(R.string.toktv_vfc_welcome_message1);
        String message2 = getString(R.string.toktv_vfc_welcome_message2);
        String message3 = getString(R.string.toktv_vfc_welcome_message3);

        // Populating the fake chat history
        setHighlightedText(name1, message1, messageOne, R.color.toktv_vfc_display_name_fg_04, R.color.toktv_vfc_fg);
        setHighlightedText(name2, message2, messageTwo, R.color.toktv_vfc_display_name_fg_02, R.color.toktv_vfc_fg);
        // The third and fifth lines reuse an earlier name with a caption, drawn in the action
        // color instead of the plain message color.
        setHighlightedText(name2, getString(R.string.toktv_vfc_message_sound_caption), messageThree, R.color.toktv_vfc_display_name_fg_02, R.color.toktv_vfc_action_fg);

        // Any Throwable is swallowed here, including a NullPointerException if the view is absent,
        // so the remaining canned lines are still filled in.
        try {
            // Adding a sound element in the chat view
            ChatSoundView chatSoundView = findViewById(R.id.toktv_chat_sound_view);
            chatSoundView.setSound("https://media.streamhost.example/goal.png", "https://media.streamhost.example/goal.mp3");
        } catch (Throwable ignored) {
        }

        setHighlightedText(name3, message3, messageFour, R.color.toktv_vfc_display_name_fg_07, R.color.toktv_vfc_fg);
        setHighlightedText(name1, getString(R.string.toktv_vfc_message_picture_caption), messageFive, R.color.toktv_vfc_display_name_fg_04, R.color.toktv_vfc_action_fg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (redirectIfNeeded())
            return;

        // Open the room in place of the activity once the user has logged in
        if (Type.LOGIN.equals(type)) {
            // Login may have completed while the screen was paused and no listener was registered,
            // so the session is checked before subscribing.
            if (UserSession.isLoggedIn()) {
                openRoom();
            } else {
                LoginStateManager loginStateManager = LoginStateManager.getInstance();
                // Added here and removed in onPause, so login callbacks arrive only while the
                // screen is in the foreground.
                loginStateManager.addListener(loginListener);

                // Just in case, we double-check if the login status has not changed in the mean time
                if (loginStateManager.isLoginComplete()) {
                    openRoom();
                }

            }
        }
    }

    private void openRoom() {
        // The screen finishes before the chat opens, so back navigation from the room does not
        // return here. The room uses a fresh lookup of the chat by uid, not the copy loaded in
        // onCreate.
        finish();
        ChatManager.openChat(this, ChatManager.getChat(this, chat.getUid(), true), false, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (redirectIfNeeded())
            return;
        // Only LOGIN mode adds the listener in onResume, so only that mode removes it.
        if (Type.LOGIN.equals(type)) {
            LoginStateManager.getInstance().removeListener(loginListener);
        }
    }
}
