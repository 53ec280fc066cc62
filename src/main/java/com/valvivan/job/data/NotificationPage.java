/*
 * Holds one page of notifications, the overall total and an unread count.
 */
package com.valvivan.job.data;

import com.valvivan.job.model.AppNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationPage {
    public List<AppNotification> items = new ArrayList<>();
    public int total;
    public int unreadCount;
}
