/*
 * Shows the profile screen with its actions for the signed-in user, or an anonymous state when no
 * one is signed in. The current user comes from UserSession through onUserChanged and
 * onUserCleared while the listener is registered, and updateView redraws from that user whenever
 * the view exists. A new avatar goes through a chain of results: shooting or picking a photo leads
 * to the edit screen, and the edited bytes are uploaded while a busy dialog shows and
 * updatingAvatar is true. Returning from the password screen redraws the view so the password
 * action's label follows the password state.
 */
package tv.tok.ui.main.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tv.tok.AppConfig;
import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvAuthHandler;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.ui.me.AboutActivity;
import tv.tok.ui.me.ChangePasswordActivity;
import tv.tok.ui.me.EditPhotoActivity;
import tv.tok.ui.me.NotificationsActivity;
import tv.tok.ui.me.ShootPhotoActivity;
import tv.tok.ui.vfc.VFCFakeActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;
import tv.tok.xmpp.TokTvClient;

public class MeFragment extends Fragment implements UserSession.UserListener {

    /**
     * Request codes told apart in onActivityResult, so each must be distinct.
     */
    static final int REQUEST_SHOOT = 1;
    static final int REQUEST_GALLERY = 2;
    static final int REQUEST_EDIT = 3;
    static final int REQUEST_PASSWORD = 4;

    /**
     * Null while signed out; the whole screen switches on this.
     */
    private User currentUser;
    private View root;
    /**
     * True only while an avatar upload is in flight; MeTab reads it to report the tab unavailable.
     */
    private boolean updatingAvatar;

    boolean isUpdatingAvatar() {
        return updatingAvatar;
    }

    void registerListener() {
        UserSession.addListener(this, true);
    }

    void unregisterListener() {
        UserSession.removeListener(this);
    }

    @Override
    public void onUserChanged(User user) {
        // updateView does nothing until the view exists, so the user is kept and drawn later from
        // onCreateView.
        currentUser = user;
        updateView();
    }

    @Override
    public void onUserCleared() {
        currentUser = null;
        updateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.toktv_tab_me, container, false);
        root.findViewById(R.id.toktv_me_shoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shootPhoto();
            }
        });
        root.findViewById(R.id.toktv_me_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
        root.findViewById(R.id.toktv_me_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), ChangePasswordActivity.class), REQUEST_PASSWORD);
            }
        });
        root.findViewById(R.id.toktv_me_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationsActivity.class));
            }
        });
        root.findViewById(R.id.toktv_me_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        root.findViewById(R.id.toktv_me_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        // Draws any user that arrived before the view was made.
        updateView();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With root cleared, later user callbacks skip drawing instead of touching a destroyed
        // view.
        root = null;
    }

    private void updateView() {
        if (root == null) {
            return;
        }
        boolean signedIn = currentUser != null;
        int userVisibility = signedIn ? View.VISIBLE : View.GONE;
        root.findViewById(R.id.toktv_me_user).setVisibility(userVisibility);
        // The anonymous block is shown exactly when the user block is hidden.
        root.findViewById(R.id.toktv_me_anonymous).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.toktv_me_signin).setVisibility(
                !signedIn && VFCFakeActivity.showLoginActions(getActivity(), root) ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.toktv_me_shoot).setVisibility(userVisibility);
        root.findViewById(R.id.toktv_me_gallery).setVisibility(userVisibility);
        root.findViewById(R.id.toktv_me_password).setVisibility(userVisibility);
        root.findViewById(R.id.toktv_me_notifications).setVisibility(userVisibility);
        root.findViewById(R.id.toktv_me_logout).setVisibility(userVisibility);
        if (signedIn) {
            ((AvatarView) root.findViewById(R.id.toktv_avatar)).setUser(currentUser);
            ((UserDisplayNameView) root.findViewById(R.id.toktv_displayname)).setUser(currentUser);
            // A missing password state reads as a password already set, so the label offers a
            // change.
            PasswordState passwordState = UserSession.getPasswordState();
            ((TextView) root.findViewById(R.id.toktv_me_password)).setText(
                    passwordState != null && passwordState.needsPasswordSetup()
                            ? R.string.toktv_profile_action_password_set
                            : R.string.toktv_profile_action_password_change);
        }
    }

    private void shootPhoto() {
        startActivityForResult(new Intent(getActivity(), ShootPhotoActivity.class), REQUEST_SHOOT);
    }

    private void choosePhoto() {
        // Any app that can return an openable image may answer; the picked image's uri comes back
        // in data.getData().
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void editPhoto(Intent picture, String source) {
        Intent intent = new Intent(getActivity(), EditPhotoActivity.class);
        // Every extra the returned intent carries is copied onto the editor's intent.
        if (picture.getExtras() != null) {
            intent.putExtras(picture.getExtras());
        }
        if (picture.getData() != null) {
            // Gallery results carry the picture as a uri, passed on under picture.uri.
            intent.putExtra("picture.uri", picture.getData());
        }
        // Kept so the editor can hand back where a repeat should start.
        intent.putExtra("picture.source", source);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the password screen, cancel included, triggers a redraw.
        if (requestCode == REQUEST_PASSWORD) {
            updateView();
        } else if (requestCode == REQUEST_SHOOT && resultCode == Activity.RESULT_OK && data != null) {
            editPhoto(data, "shoot");
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            editPhoto(data, "gallery");
        } else if (requestCode == REQUEST_EDIT && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                // The edited picture arrives as raw bytes; without them nothing is uploaded.
                byte[] picture = data.getByteArrayExtra("picture.data");
                if (picture != null) {
                    updateAvatar(picture);
                }
            } else if (data.getBooleanExtra("repeat", false)) {
                if ("shoot".equals(data.getStringExtra("source"))) {
                    shootPhoto();
                } else {
                    choosePhoto();
                }
            }
        }
    }

    private void updateAvatar(byte[] picture) {
        // Takes the user at call time, so the upload uses that user's id and credentials even if
        // the session changes during the request.
        final User user = currentUser;
        if (user == null) {
            return;
        }
        final BusyDialog dialog = new BusyDialog(getActivity());
        dialog.show();
        // Set before the request so MeTab sees the tab busy for the whole upload; both callbacks
        // clear it.
        updatingAvatar = true;
        UserManager.updateAvatar(getActivity(), user.getId(), user.getToken(), user.getSecret(), picture,
                new TokTvClient.RequestCallback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void result) {
                        updatingAvatar = false;
                        dialog.dismiss();
                        // The application context keeps the toast working whether or not this
                        // fragment is still attached.
                        Toast.makeText(AppConfig.appContext, R.string.toktv_me_avatar_updated, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception error) {
                        updatingAvatar = false;
                        dialog.dismiss();
                        Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void logout() {
        TokTvAuthHandler authHandler = TokTv.getAuthHandler();
        // An auth handler that returns true takes over logout, and the built-in flow is skipped.
        if (authHandler != null && authHandler.onLogoutActionRequested(getActivity())) {
            return;
        }
        final BusyDialog dialog = new BusyDialog(getActivity());
        dialog.show();
        // The busy dialog stays up until the logout callback runs.
        UserSession.logout(getActivity(), new UserSession.LogoutCallback() {
            @Override
            public void callback() {
                dialog.dismiss();
            }
        });
    }
}
