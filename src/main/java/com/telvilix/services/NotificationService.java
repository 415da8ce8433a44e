/*
 * Keeps a static list mirroring the notifications this listener sees. The list is rebuilt on
 * connect, and each post replaces entries with the same key. When a removal empties the list, the
 * service cancels all notifications. getNotifications returns the live list itself.
 */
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


    /**
     * Walks backwards so removing an index does not shift entries still to be checked; every match
     * is removed.
     */
    private static void removeByKey(String key)
    {
        for (int i = sNotifs.size() - 1; i >= 0; i--)
            if (sNotifs.get(i).getKey().equals(key))
                sNotifs.remove(i);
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
        removeByKey(sbn.getKey());
        sNotifs.add(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        removeByKey(sbn.getKey());

        if (sNotifs.size() == 0)
            cancelAllNotifications();
    }
}
