/*
 * Public-field record of one stored notification: its date-time text, its content, and whether it
 * is still unread (isNew).
 */
package com.elsarix.gidicab_rider.views.HomeNotifications;

/**
 * One stored notification.
 */
public class NotificationItem {
    public String date_time, content;
    public boolean isNew;

    public NotificationItem(String dateTime, String content, boolean isNew) {
        this.date_time = dateTime;
        this.content = content;
        this.isNew = isNew;
    }

    /**
     * Delegates with the same date, content and flag.
     */
    public NotificationItem(int id, String dateTime, String content, boolean isNew) {
        this(dateTime, content, isNew);
    }
}
