/*
 * Holds one help message row: its server id and text, whether a chat thread already exists along
 * with that thread id, and a mutable selected flag the adapter uses for the row background and for
 * picking the message to send.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.Help;

public class HelpItem {

    private String id;
    private String message;
    private boolean isSelected = false;
    private boolean isThreadStarted = false;
    private final String threadId;

    public HelpItem(String id, String message, boolean isThreadStarted, String threadId) {
        this.id = id;
        this.message = message;
        this.isThreadStarted = isThreadStarted;
        this.threadId = threadId;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isThreadStarted() {
        return isThreadStarted;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getId() {
        return id;
    }
}
