/*
 * Posts one Android system notification per type, with a fixed small icon, an optional logo, a
 * sound, vibration and a tap action. post creates both channels on first use on Android 8 and
 * later, then builds the notification. It shows it under an id derived from the type, so each post
 * replaces the last one of that type. Message posts bump a static counter that turns the text into
 * a count summary from the second message on. resetMessageCount reads the type extra carried by
 * the delete intent.
 */
package tv.tok.sysnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;
import tv.tok.media.Downloader;
import tv.tok.sound.SoundPlayer;

public class SystemNotification {
  public enum Type {
    MESSAGE,
    MISSED_INVITE
  }

  /**
   * Set before the channels are created, so creation is tried once per process, even when no
   * NotificationManager is returned; before Android 8 it only marks the step done.
   */
  private static boolean channelsCreated = false;
  /**
   * Number of MESSAGE posts since the last reset through resetMessageCount.
   */
  private static int messageCount = 0;

  /**
   * Each type has its own request code, and a new post of a type replaces the extras of the last.
   */
  private static final int PENDING_INTENT_FLAGS =
      PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

  public static void post(
      final Context context,
      final Type type,
      final int logoResourceId,
      final String title,
      final String text,
      final Uri soundUri,
      final long[] vibrateMillisPattern,
      final Intent notificationIntent) {

    if (!channelsCreated) {
      channelsCreated = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel messageChannel =
            new NotificationChannel(
                "toktv.message", "Acme Message", NotificationManager.IMPORTANCE_HIGH);
        messageChannel.setLightColor(context.getColor(R.color.toktv_theme_color));
        // The importance set here replaces the one passed to the constructor before the channel is
        // registered; the same holds for the second channel.
        messageChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        messageChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        NotificationChannel invitationChannel =
            new NotificationChannel(
                "toktv.missedInvite", "Acme Missed Call", NotificationManager.IMPORTANCE_HIGH);
        invitationChannel.setLightColor(context.getColor(R.color.toktv_theme_color));
        invitationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        invitationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
          notificationManager.createNotificationChannel(messageChannel);
          notificationManager.createNotificationChannel(invitationChannel);
        }
      }
    }

    String tickerText = StringUtils.sanitize(text);
    // Example: a third MESSAGE post without a reset makes messageCount 3, and both ticker and
    // content text become the new-messages string formatted with 3. The first post keeps the
    // sanitized text.
    if (Type.MESSAGE.equals(type)) {
      messageCount++;
      if (messageCount > 1) {
        tickerText =
            context.getString(R.string.toktv_notification_new_messages, messageCount);
      }
    }

    NotificationCompat.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Any type other than MISSED_INVITE goes to the message channel; these ids must match the
      // ones registered above.
      String channelId = (Type.MISSED_INVITE == type) ? "toktv.missedInvite" : "toktv.message";
      builder = new NotificationCompat.Builder(context, channelId);
    } else {
      builder = new NotificationCompat.Builder(context);
    }
    builder.setSmallIcon(R.drawable.toktv_ic_notification);
    // Zero means no logo, so no large icon is set.
    if (logoResourceId != 0) {
      Bitmap icon = BitmapFactory.decodeResource(context.getResources(), logoResourceId);
      builder.setLargeIcon(icon);
    }
    builder.setTicker(tickerText);
    if (vibrateMillisPattern != null) {
      builder.setVibrate(vibrateMillisPattern);
    }
    builder.setContentTitle(title);
    builder.setContentText(tickerText);

    if (notificationIntent != null) {
      PendingIntent pendingIntent =
          PendingIntent.getActivity(
              context, type.ordinal(), notificationIntent, PENDING_INTENT_FLAGS);
      builder.setContentIntent(pendingIntent);
    }

    // Sent when the notification is cleared; the type ordinal it carries is what resetMessageCount
    // reads back.
    Intent deleteIntent = new Intent(context, SystemNotificationDeleteReceiver.class);
    deleteIntent.putExtra("notificationType", type.ordinal());
    PendingIntent pendingDeleteIntent =
        PendingIntent.getBroadcast(context, type.ordinal(), deleteIntent, PENDING_INTENT_FLAGS);
    builder.setDeleteIntent(pendingDeleteIntent);

    if (soundUri != null) {
      builder.setSound(soundUri);
    } else {
      // Without a given sound, the system default notification sound is used.
      Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      builder.setSound(defaultUri);
    }

    builder.setAutoCancel(true);

    // Failures while building or showing the notification are printed, not thrown to the caller.
    try {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // The id is the type ordinal plus a fixed offset: one id per type, so a repeat post
        // updates the shown notification instead of adding another.
        manager.notify(type.ordinal() + 4200, builder.build());
      }
    } catch (Throwable ignored) {
      ignored.printStackTrace();
    }
  }

  /**
   * Resolves soundUrl to a Uri, then posts. Null gives the default sound. An http or https address
   * is downloaded and copied first; if the download or copy fails, it falls back to the default
   * sound. invite, or a name starting with invite., uses tok_invite, and any other value goes to
   * SoundPlayer as a sound name. A remote address posts later, from the download callback.
   */
  public static void postWithSoundUrl(
      final Context context,
      final Type type,
      final int logoResourceId,
      final String title,
      final String text,
      final String soundUrl,
      final long[] vibrateMillisPattern,
      final Intent notificationIntent) {
    if (soundUrl == null) {
      post(
          context,
          type,
          logoResourceId,
          title,
          text,
          null,
          vibrateMillisPattern,
          notificationIntent);
    } else {
      if (soundUrl.startsWith("http://") || soundUrl.startsWith("https://")) {
        Downloader.download(
            context,
            soundUrl,
            new Downloader.Callback() {
              @Override
              public void onDownloaded(File localFile) {
                try {
                  // The Uri given to the notification refers to this copy in the app storage
                  // directory, obtained through AppConfig.getFileUri.
                  File cachedSoundFile =
                      File.createTempFile("gcm", "", AppConfig.getStorageDir(context, true));
                  IoUtils.copy(localFile, cachedSoundFile);
                  Uri soundUri = AppConfig.getFileUri(context, cachedSoundFile);
                  post(
                      context,
                      type,
                      logoResourceId,
                      title,
                      text,
                      soundUri,
                      vibrateMillisPattern,
                      notificationIntent);
                } catch (Throwable throwable) {
                  throwable.printStackTrace();
                  post(
                      context,
                      type,
                      logoResourceId,
                      title,
                      text,
                      null,
                      vibrateMillisPattern,
                      notificationIntent);
                }
              }

              @Override
              public void onFailed() {
                post(
                    context,
                    type,
                    logoResourceId,
                    title,
                    text,
                    null,
                    vibrateMillisPattern,
                    notificationIntent);
              }
            });
      } else if (!soundUrl.equals("invite") && !soundUrl.startsWith("invite.")) {
        // Example: ding reaches getSoundUri unchanged, while invite or invite.caf skip this branch
        // and use tok_invite.
        Uri soundUri = SoundPlayer.getSoundUri(soundUrl);
        post(
            context,
            type,
            logoResourceId,
            title,
            text,
            soundUri,
            vibrateMillisPattern,
            notificationIntent);
      } else {
        Uri soundUri = SoundPlayer.getSoundUri("tok_invite");
        post(
            context,
            type,
            logoResourceId,
            title,
            text,
            soundUri,
            vibrateMillisPattern,
            notificationIntent);
      }
    }
  }

  /**
   * Reads the type index put in the delete intent. A missing extra (-1) or an index outside Type
   * values is ignored. Only MESSAGE clears the counter, so the next message shows its own text
   * again.
   */
  public static void resetMessageCount(Intent intent) {
    int typeIndex = intent.getIntExtra("notificationType", -1);
    Type[] types = Type.values();
    if (typeIndex < 0 || typeIndex >= types.length) {
      return;
    }
    Type type = types[typeIndex];
    if (Type.MESSAGE.equals(type)) {
      messageCount = 0;
    }
  }
}
