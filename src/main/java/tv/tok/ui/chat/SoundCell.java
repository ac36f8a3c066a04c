/*
 * Message cell for sound content. addContent places a sound view at the start or end according to
 * direction, and adds an error label for outgoing cells. updateContent tints the bubble, loads the
 * sound's icon and source, and turns the retry click on or off.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;

@SuppressLint("ViewConstructor")
class SoundCell extends ChatCell {
    private TextView errorView;
    private View soundContainer;
    private ChatSoundView soundView;

    /**
     * Same API-level split as ChatCell.resolveColor, which is private there.
     */
    private int resolveColor(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(resId, null);
        }
        return getResources().getColor(resId);
    }

    public SoundCell(Activity activity, Message.Direction direction, boolean isInGroupChat) {
        super(activity, direction, isInGroupChat);
    }

    @Override
    protected void addContent(LinearLayout container) {
        this.soundContainer = LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_sound, this, false);
        this.soundView = this.soundContainer.findViewById(R.id.toktv_chat_cell_sound_sv);
        if (this.direction == Message.Direction.IN) {
            this.soundView.setForegroundColor(resolveColor(R.color.toktv_chat_sound_in_fg));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.soundContainer.getLayoutParams();
            lp.gravity = Gravity.START;
            container.addView(this.soundContainer, lp);
        } else if (this.direction == Message.Direction.OUT) {
            this.soundView.setForegroundColor(resolveColor(R.color.toktv_chat_sound_out_fg));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.soundContainer.getLayoutParams();
            lp.gravity = Gravity.END;
            container.addView(this.soundContainer, lp);
            this.errorView = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            LinearLayout.LayoutParams errorLp = (LinearLayout.LayoutParams) this.errorView.getLayoutParams();
            errorLp.gravity = Gravity.END;
            container.addView(this.errorView, errorLp);
        }
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        // Also set on the sound view, so a long press there reaches the same listener as on the
        // rest of the cell.
        this.soundView.setOnLongClickListener(listener);
    }

    @Override
    protected void release() {
    }

    @Override
    protected void updateContent() {
        // Assumes the content is a SoundContent; any other type fails the cast below. The
        // background is tinted with MULTIPLY, using errorColor for ERROR and backgroundColor
        // otherwise.
        Message.Status status = this.message.getStatus();
        this.soundContainer.getBackground().setColorFilter(new PorterDuffColorFilter(status == Message.Status.ERROR ? this.errorColor : this.backgroundColor, PorterDuff.Mode.MULTIPLY));
        Message.Content.SoundContent soundContent = (Message.Content.SoundContent) this.message.getContent();
        this.soundView.setSound(soundContent.getIconUrl(), soundContent.getSource());
        if (this.errorView != null) {
            // Only a failed outgoing message makes the whole cell clickable to retry. Every other
            // state clears the label and removes the click listener, so a rebound cell does not
            // keep a retry from an earlier message.
            if (status == Message.Status.ERROR && this.direction == Message.Direction.OUT) {
                this.errorView.setText(R.string.toktv_chat_status_error);
                this.errorView.setVisibility(View.VISIBLE);
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatManager.retryMessage(SoundCell.this.activity, SoundCell.this.chat, SoundCell.this.message);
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
