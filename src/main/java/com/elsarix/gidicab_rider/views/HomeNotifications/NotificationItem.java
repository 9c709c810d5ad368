package com.elsarix.gidicab_rider.views.HomeNotifications;

/**
 * One stored notification. id is the database row id; a new notification has none until it is
 * inserted.
 */
public class NotificationItem {
    public int id;
    public String date_time, content;
    public boolean isNew;

    public NotificationItem(String dateTime, String content, boolean isNew) {
        this.date_time = dateTime;
        this.content = content;
        this.isNew = isNew;
    }

    public NotificationItem(int id, String dateTime, String content, boolean isNew) {
        this(dateTime, content, isNew);
        this.id = id;
    }
}
