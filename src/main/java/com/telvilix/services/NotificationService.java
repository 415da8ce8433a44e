package com.telvilix.services;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationService extends NotificationListenerService
{
    private final static ArrayList<StatusBarNotification> sNotifs = new ArrayList<>();


    public static ArrayList<StatusBarNotification> getNotifications()
    {
        return sNotifs;
    }


    @Override
    public void onListenerConnected()
    {
        sNotifs.clear();
        sNotifs.addAll(Arrays.asList(getActiveNotifications()));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        sNotifs.add(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        sNotifs.remove(sbn);

        if (sNotifs.size() == 0)
            cancelAllNotifications();
    }
}
