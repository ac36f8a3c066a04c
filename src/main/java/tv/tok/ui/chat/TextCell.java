/*
 * Text message cell that shows the message in a tinted bubble, with links found automatically and
 * links added by BotManager. updateContent builds the spannable text and installs a click handler.
 * That handler logs clicks on bot links and lets BotManager handle a link before falling back to
 * WebActivity for bot http(s) links. It also logs a view event for each link in a bot message and
 * offers a retry on failed outgoing messages.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import tv.tok.R;
import tv.tok.analytics.Analytics;
import tv.tok.bot.BotManager;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.text.LinkMovementHandler;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

@SuppressLint({"ViewConstructor"})
class TextCell extends ChatCell {
    private TextView errorView;
    private TextView textView;

    // Opens the URL in WebActivity, passing it under the "url" extra.
    private void openLink(String url) {
        Intent intent = new Intent(this.activity, WebActivity.class);
        intent.putExtra("url", url);
        IntentLauncher.launch(this.activity, intent);
    }

    public TextCell(Activity activity, Message.Direction direction, boolean isInGroupChat) {
        super(activity, direction, isInGroupChat);
    }

    @Override
    protected void addContent(LinearLayout container) {
        // The colors are already set here because the ChatCell constructor resolves them before
        // calling addContent. STATUS direction adds no views, so textView is never attached and
        // errorView stays null.
        this.textView = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_text, this, false);
        this.textView.setTextColor(this.foregroundColor);
        this.textView.setLinkTextColor(this.linkColor);
        if (this.direction == Message.Direction.IN) {
            this.textView.setBackgroundResource(R.drawable.toktv_chat_baloon_in_bg);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.textView.getLayoutParams();
            lp.gravity = Gravity.START;
            container.addView(this.textView, lp);
        } else if (this.direction == Message.Direction.OUT) {
            this.textView.setBackgroundResource(R.drawable.toktv_chat_baloon_out_bg);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.textView.getLayoutParams();
            lp.gravity = Gravity.END;
            container.addView(this.textView, lp);
            this.errorView = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            LinearLayout.LayoutParams errorLp = (LinearLayout.LayoutParams) this.errorView.getLayoutParams();
            errorLp.gravity = Gravity.END;
            container.addView(this.errorView, errorLp);
        }
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        // Also set on the text view, so a long press on the bubble reaches the cell's listener.
        this.textView.setOnLongClickListener(listener);
    }

    @Override
    protected void release() {
    }

    @Override
    protected void updateContent() {
        Message.Status status = this.message.getStatus();
        this.textView.getBackground().setColorFilter(new PorterDuffColorFilter(status == Message.Status.ERROR ? this.errorColor : this.backgroundColor, PorterDuff.Mode.MULTIPLY));
        String str;
        try {
            // Any failure, such as content that is not TextContent, shows a placeholder text
            // instead.
            str = ((Message.Content.TextContent) this.message.getContent()).getText();
        } catch (Exception e) {
            str = "<unsupported message type>";
        }
        User sender = this.message.getSender();
        // A message with no sender is treated as not coming from a bot.
        final boolean isBot = sender != null && sender.isBot();
        Spannable spannable = new SpannableString(str);
        Linkify.addLinks(spannable, Linkify.ALL);
        // The cast holds because spannable was created as a SpannableString above. BotManager's
        // links are added after Linkify has added its own.
        BotManager.getInstance().addLinks((SpannableString) spannable);
        this.textView.setText(spannable);
        this.textView.setMovementMethod(new LinkMovementHandler() {
            @Override
            protected boolean onLinkClicked(String url, View view) {
                if (isBot) {
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("id", url);
                    properties.put("bot", sender.getId());
                    Analytics.logEvent(TextCell.this.activity, LogAdvertisingEvent.BOT_LINK_CLICK, properties);
                }
                boolean isHandled = BotManager.getInstance().handleLink(TextCell.this.activity, url);
                if (!isHandled && isBot && (url.startsWith("http://") || url.startsWith("https://"))) {
                    TextCell.this.openLink(url);
                    isHandled = true;
                }
                return isHandled;
            }
        });
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        // Logs one view event per link each time updateContent runs for a bot message, so
        // rebinding the same message logs the views again.
        if (isBot && spans != null && spans.length > 0) {
            for (URLSpan span : spans) {
                String url = span.getURL();
                HashMap<String, String> properties = new HashMap<>();
                properties.put("id", url);
                properties.put("bot", sender.getId());
                Analytics.logEvent(this.activity, LogAdvertisingEvent.BOT_LINK_VIEW, properties);
            }
        }
        if (this.errorView != null) {
            // As in SoundCell, only a failed outgoing message gets the error label and the retry
            // click; every other state clears both.
            if (status == Message.Status.ERROR && this.direction == Message.Direction.OUT) {
                this.errorView.setText(R.string.toktv_chat_status_error);
                this.errorView.setVisibility(View.VISIBLE);
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatManager.retryMessage(TextCell.this.activity, TextCell.this.chat, TextCell.this.message);
                    }
                });
                return;
            }
            this.errorView.setText("");
            this.errorView.setVisibility(View.GONE);
            setOnClickListener(null);
        }
    }
}
