/*
 * Shows a chat's cover, name, member count and description. The chat comes from the vfcId extra,
 * and the screen finishes with an error toast when the id is missing or unknown. onStart fills the
 * views and subscribes to updates for that chat. Each onChatLoaded swaps in the new chat and
 * refills the views until onStop unsubscribes.
 */
package tv.tok.ui.vfc;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.util.StringUtils;
import tv.tok.view.TextView;
import tv.tok.view.WebImageView;

public class VFCGroupInfoActivity extends BaseActivity implements ChatManager.ChatListener {

    /**
     * Replaced by each onChatLoaded; populateViews always reads the latest copy.
     */
    private Chat chat;

    private WebImageView cover;
    private TextView name;
    private TextView members;
    private TextView description;

    public VFCGroupInfoActivity() {
        super(R.layout.toktv_activity_vfc_group_info);
    }

    /**
     * Needs the four views found in onCreate. A missing name or description shows as empty text.
     * The member count both selects the plural form and fills its placeholder; in English, 1 picks
     * the singular, and 3 picks the plural with "3" inserted.
     */
    private void populateViews() {
        int memberCount = chat.getMemberCount();

        cover.setImageUrl(StringUtils.toUrl(chat.getCoverUrl()));
        name.setText(StringUtils.nullToEmpty(chat.getName()));
        members.setText(getResources().getQuantityString(R.plurals.toktv_vfc_members, memberCount, memberCount));
        description.setText(StringUtils.nullToEmpty(chat.getDescription()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectIfNeeded())
            return;

        Intent intent = getIntent();

        String chatId = intent.getStringExtra("vfcId");
        if (StringUtils.isEmpty(chatId)) {
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        chat = ChatManager.getChat(this, chatId, false);
        if (chat == null) {
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setHomeEnabled(true);
        setToolbarTitle(StringUtils.nullToEmpty(getString(R.string.toktv_vfc_group_info_title)));

        cover = findViewById(R.id.toktv_cover);
        name = findViewById(R.id.toktv_name);
        members = findViewById(R.id.toktv_members);
        description = findViewById(R.id.toktv_description);

        TokTvAnalyticsHelper.trackScreenView(this, "VFC - Group Details");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (redirectIfNeeded())
            return;

        populateViews();
        // Listening is keyed by chat id, starts in onStart and ends in onStop, so updates refresh
        // the views only while the screen is visible.
        if (chat != null)
            ChatManager.addChatListener(chat.getId(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (redirectIfNeeded())
            return;

        if (chat != null)
            ChatManager.removeChatListener(chat.getId(), this);
    }

    @Override
    public void onChatLoaded(Chat updatedChat) {
        chat = updatedChat;
        populateViews();
    }
}
