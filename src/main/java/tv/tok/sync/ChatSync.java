package tv.tok.sync;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import tv.tok.AppConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;

/**
 * Brings a group or VFC chat up to date in the background: entering its room makes the server
 * send the messages posted since the given date, which ChatManager stores as they arrive.
 */
public class ChatSync {

    public static void refresh(Context context, final Chat chat, final Date since) {
        if (chat == null || chat.getType() == Chat.Type.SINGLE) {
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatManager.joinRoom(app, chat, since);
                } catch (Exception e) {
                    Log.w(AppConfig.logTag, "chat sync failed for " + chat.getUid(), e);
                }
            }
        }, "TOK.tv-ChatSync").start();
    }
}
