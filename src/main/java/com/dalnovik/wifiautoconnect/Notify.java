/*
 * Posts the app's notifications: one ongoing progress notification under the fixed id
 * ONGOING_NOTIFICATION, and pass or fail results under ids chosen by the caller. notifyOnGoing
 * stores the SSID that updateLogin reuses, so it must be called first. Both kinds are built with
 * NotificationCompat in overloaded private notify methods, and posting again with the same id
 * replaces the earlier notification. close cancels only the ongoing one.
 */
package com.dalnovik.wifiautoconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class Notify {
  private static final int ONGOING_NOTIFICATION = 10000;

  private Context context;
  /**
   * Remembered by notifyOnGoing for later updateLogin calls; null until then.
   */
  private String SSID;

  public Notify(Context context) {
    this.context = context;
  }

  public void close() {
    NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.cancel(ONGOING_NOTIFICATION);
  }

  public void notifyFail(int id, String SSID, String login) {
    notify(id, SSID, login, false, null);
  }

  public void notifyFail(int id, String SSID, String login, String message) {
    notify(id, SSID, login, false, message);
  }

  public void notifyOnGoing(String SSID) {
    this.SSID = SSID;
    notify(ONGOING_NOTIFICATION, SSID, null);
  }

  public void notifyPass(int id, String SSID, String login) {
    notify(id, SSID, login, true, null);
  }

  public void updateLogin(String login) {
    // Turning null into "" makes the text show the no-login message instead of repeating the title
    // wording.
    if (login == null) login = "";

    notify(ONGOING_NOTIFICATION, SSID, login);
  }

  private void notify(int id, String SSID, String login) {
    NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);

    notifyBuilder.setContentTitle(context.getString(R.string.authentication_ongoing,SSID));
    // Text depends on login: null repeats the title wording, "" shows the no-login text, and
    // anything else names the login.
    if (login == null) {
      notifyBuilder.setContentText(context.getString(R.string.authentication_ongoing, SSID));
    } else if (login.equals("")) {
      notifyBuilder.setContentText(context.getString(R.string.authentication_no_login));
    } else {
      notifyBuilder.setContentText(context.getString(R.string.authentication_login,login));
    }
    notifyBuilder.setSmallIcon(R.drawable.icon);

    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.wifiautoconnect);
    notifyBuilder.setLargeIcon(bm);
    // The content intent carries only the "DoNothing" action; request code 0 with
    // FLAG_UPDATE_CURRENT makes each post reuse the same PendingIntent.
    notifyBuilder.setContentIntent(PendingIntent.getActivity(context, 0 , new Intent("DoNothing"), PendingIntent.FLAG_UPDATE_CURRENT));

    // The ongoing notification stays when tapped or swiped and goes only through close().
    notifyBuilder.setAutoCancel(false);
    notifyBuilder.setOngoing(true);

    NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Notification notification = notifyBuilder.build();
    notificationManager.notify(id, notification);
  }

  private void notify(int id, String SSID, String login, boolean success, String message) {
    NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);

    // Title is "SSID: " plus the ok or fail string and an optional message in parentheses, e.g.
    // "Cafe: " + fail text + " (timeout)".
    String result = SSID + ": ";
    if (success) {
      result += context.getString(R.string.ok);
    } else {
      result += context.getString(R.string.fail);
    }
    if (message != null) {
      result += " ("+message+")";
    }

    // Set the Title
    notifyBuilder.setContentTitle(result);

    // Set the content text
    if (login != null) {
      // With a login, the text shows it after the login_ label; otherwise it repeats the title.
      notifyBuilder.setContentText(context.getString(R.string.login_) + login);
    } else {
      notifyBuilder.setContentText(result);
    }

    notifyBuilder.setSmallIcon(R.drawable.icon);

    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.wifiautoconnect);
    notifyBuilder.setLargeIcon(bm);
    notifyBuilder.setContentIntent(PendingIntent.getActivity(context, 0 , new Intent("DoNothing"), PendingIntent.FLAG_UPDATE_CURRENT));

    // Results disappear when tapped, unlike the ongoing notification.
    notifyBuilder.setAutoCancel(true);

    NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Notification notification = notifyBuilder.build();
    notificationManager.notify(id, notification);
  }

}
