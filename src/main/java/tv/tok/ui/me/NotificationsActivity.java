/*
 * Shows the user's notification settings as labelled switches and writes changes back through the
 * shared TokTvClient when Back is pressed. Settings are requested on resume until one load has
 * succeeded. The returned entries and the switches built for them are parallel arrays that share
 * indexes. On Back, the full set is sent only when some switch differs from its loaded entry. The
 * activity finishes once the save succeeds and stays open with an error toast if it fails.
 */
package tv.tok.ui.me;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.model.NotificationSettings;

public class NotificationsActivity extends BaseActivity {

    /**
     * Set once rows are shown; it stops repeat loads and tells saveAndFinish whether items and
     * switches exist.
     */
    private boolean loaded;

    private NotificationSettings.Entry[] items;

    private Switch[] switches;

    public NotificationsActivity() {
        super(R.layout.toktv_activity_notifications);
    }

    /**
     * Without a completed load there is nothing to compare, so it finishes at once. The map holds
     * every entry's current state, not only the changed ones.
     */
    private void saveAndFinish() {
        boolean save = false;
        if (loaded) {
            for (int i = 0, size = items.length; i < size; i++) {
                if (items[i].isEnabled() != switches[i].isChecked()) {
                    save = true;
                    break;
                }
            }
        }
        if (save) {
            Map<String, Boolean> notifications = new HashMap<>();
            for (int i = 0, size = items.length; i < size; i++) {
                notifications.put(items[i].getKey(), switches[i].isChecked());
            }
            saveItems(notifications, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Each row is inflated into its own FrameLayout wrapper, which is what gets added to the
     * container. The divider is hidden on the last row, and the fade runs only when at least one
     * row exists.
     */
    private void showItems(NotificationSettings.Entry[] items) {
        LinearLayout container =
            findViewById(R.id.toktv_notifications_container);
        this.items = items;
        switches = new Switch[items.length];
        for (int i = 0; i < items.length; i++) {
            NotificationSettings.Entry item = items[i];
            ViewGroup root = new FrameLayout(this);
            View row = getLayoutInflater()
                .inflate(R.layout.toktv_activity_notifications_row, root);
            TextView label = row.findViewById(R.id.toktv_notification_label);
            label.setText(StringUtils.toDisplayText(item.getLabel()).trim());
            Switch s = row.findViewById(R.id.toktv_notification_switch);
            s.setChecked(item.isEnabled());
            container.addView(row);
            View footer = row.findViewById(R.id.toktv_notification_divider);
            footer.setVisibility(i < items.length - 1 ? View.VISIBLE : View.GONE);
            switches[i] = s;
        }
        if (items.length > 0) {
            FadeIn.of(container).start();
        }
    }

    private void loadItems() {
        showProgress();
        TokTvClient.getInstance().getNotificationSettings(new TokTvClient.RequestCallback<NotificationSettings, Exception>() {
            @Override
            public void onSuccess(NotificationSettings msg) {
                hideProgress();
                // A second request started on resume before the first answered adds no rows.
                if (loaded) {
                    return;
                }
                showItems(msg.getEntries());
                loaded = true;
            }

            @Override
            public void onError(Exception ex) {
                // A failed load closes the screen, since there are no switches to edit.
                hideProgress();
                finish();
                Toast.makeText(NotificationsActivity.this,
                        R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveItems(Map<String, Boolean> notifications, final Runnable onSaved) {
        showProgress();
        TokTvClient.getInstance().setNotificationSettings(notifications, new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void dummy) {
                hideProgress();
                if (onSaved != null) {
                    onSaved.run();
                }
            }

            @Override
            public void onError(Exception ex) {
                // A failed save leaves the activity open with the user's switch states intact, so
                // pressing Back again retries.
                hideProgress();
                Toast.makeText(NotificationsActivity.this,
                        R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectIfNeeded()) {
            return;
        }

        // Starts false, so the first onResume always requests the settings.
        loaded = false;
        setHomeEnabled(true);
        setToolbarTitle(R.string.toktv_notifications_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (redirectIfNeeded()) {
            return;
        }
        if (!loaded) {
            loadItems();
        }
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }
}
