package com.telvilix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.Features;
import com.telvilix.util.NotificationUtils;
import com.telvilix.workers.TerminationWorker;

import java.util.Map;

/**
 * Routes FCM data messages by key in the order category, alert, json. A message carrying several
 * of these keys is handled only by the first that matches. Afterwards the shared websocket is
 * checked.
 */
public class OurFcmListenerService extends FirebaseMessagingService {

  public static final String TAG = "OurFcmListenerService";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // What data did we receive?
    Map<String, String> remoteData = remoteMessage.getData();

    // Check for whether we should push notifications on this device...
    NotificationManagerCompat notificationCompat =
        NotificationManagerCompat.from(OurFcmListenerService.this);
    // Returning here also skips the websocket check below, so no connection is started while app
    // notifications are off.
    if (!notificationCompat.areNotificationsEnabled()) {
      return;
    }

    // categorized notifications; camera ones are handed off to the EZVIZ handlers
    if (remoteData.containsKey("category")) {
      String category = remoteData.get("category");

      // Certain notifications require that the EZVIZ SDK be initialized if it isn't already,
      // including adjacent code that utilizes their objects as a part of handling
      final boolean showCameras = Features.getInstance().showCameras();
      // Camera categories are handled only when the cameras feature is on. The camera SDK is
      // initialized before each handler because the handlers use its objects.
      if (showCameras && getString(R.string.notif_channel_group_id_video).equals(category)) {
        App.initEzViz();
        CameraNotificationHandler.handleVideoNotification(this, remoteData);
      } else if (showCameras && getString(R.string.notif_channel_group_id_doorbell).equals(category)) {
        App.initEzViz();
        CameraNotificationHandler.handleDoorbellNotification(this, remoteData);
      } else if (getString(R.string.notif_channel_group_id_security).equals(category)) {
        // security notifications sent by category are not shown
      }
    } else if (remoteData.containsKey("alert")) {
      // check if we are showing notifications for this device though!
      final String deviceId = remoteData.get("deviceId");
      // deviceId can be null here, because only the alert key was checked. It is still passed to
      // showSecurity and later used as the channel id.
      if (!Features.getInstance().showSecurity(deviceId)) {
        return;
      }

      // Retrieve the user-facing message the backend is giving us
      final String alert = remoteData.get("alert");
      // An empty or missing alert ends handling with no notification and no websocket check.
      if (TextUtils.isEmpty(alert)) {
        return;
      }

      final String eventName = getString(R.string.notif_security_event);
      sendSecurityNotification(deviceId, eventName, alert);
    } else if (remoteData.containsKey("json")) {
      //--------------- PUSH NOTIFICATIONS FOR EVENTS GO THROUGH HERE
      EventNotificationHandler.handleEventNotification(this, remoteData);
      //---------------
    }

    // Reached only when no early return fired above.
    validateWebsocketConnection();
  }

  /**
   * Does nothing when already connected, so repeated pushes neither reconnect nor queue more
   * termination work.
   */
  private void validateWebsocketConnection() {
    if (!SharedWebSocket.getInstance().isConnected()) {
      SharedWebSocket.getInstance().connect(OurFcmListenerService.this);
      // Only schedule the shutoff timer if we aren't running in the foreground
      if (!App.sInForeground.get()) {
        TerminationWorker.enqueueWork(this);
      }
    }
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);

    // send the token to the server when it is refreshed
    if (!SharedHttpClient.getInstance().getToken().isRefreshable()) {
      // A non-refreshable token means the new FCM token is not registered here.
      return;
    }

    // Registration runs on the app's main executor, not on this callback's thread. The cameras
    // flag is passed for both camera-related arguments.
    Runnable task = () -> {
      final boolean showCameras = Features.getInstance().showCameras();
      AlulaRequest.registerFcmToken(token,
          Features.getInstance().isAnySystemInteractive(),
          showCameras, showCameras);
    };
    App.sMainExecutor.execute(task);
  }

  // if deviceId is empty or null, it applies to the parent channel and summary notice...
  private void sendSecurityNotification(String deviceId, String title, String message) {
    // Prepare an intent which is triggered when the notification is tapped
    Intent intent = new Intent(this, MainActivity.class);

    // Our notification summary is the app name
    final String appName = getString(R.string.app_name);
    String notificationGroupKey = appName;
    // The group key and notification tag default to the app name. A device id replaces the tag,
    // and tag plus id identify a notification, so a newer alert for the same device replaces the
    // older one.
    String notificationId = notificationGroupKey;

    // Fall back to the summary channel if no device id is provided
    if (TextUtils.isEmpty(deviceId)) {
      // With no device id, the summary channel id becomes the channel and no extra is put on the
      // intent.
      deviceId = getString(R.string.notif_channel_id_summary);
    } else { // we want to stash the device id in the Intent
      intent.putExtra("deviceId", deviceId);
      notificationId = deviceId;
    }

    // created after the extras are set so they reach the tapped activity
    final int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // The request code follows the notification tag, so each device keeps its own PendingIntent
    // and a tap delivers that notification's deviceId.
    final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId.hashCode(), intent, intentFlags);

    // A disabled channel, including the summary fallback, shows nothing and schedules neither the
    // auto-dismiss nor the summary notice.
    final boolean channelEnabled = NotificationUtils.isChannelEnabled(this, deviceId);
    if (!channelEnabled) {
      return;
    }

    // Build the security notification
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, deviceId)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setGroup(notificationGroupKey)
            .setSortKey(String.valueOf(System.currentTimeMillis()))
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

    final String securityCategory = "event";
    notificationBuilder.setCategory(securityCategory);

    // Show the security event
    NotificationManagerCompat.from(this).notify(notificationId, R.string.notif_channel_group_id_security, notificationBuilder.build());

    // Our main notification can dismiss itself with a timer too
    NotificationUtils.scheduleAutoDismiss(this, notificationId, R.string.notif_channel_group_id_security);

    // Show the summary notice if needed
    NotificationUtils.maybeShowSummaryNotice(OurFcmListenerService.this, title);
  }
}
