package com.elsarix.gidicab_rider.views.Chat;

/**
 * One chat message. The type is also the view type in ChatAdapter: SEND is the rider's own
 * message, RECEIVED is the driver's.
 */
public class ChatItem {
    public static final int SEND = 0;
    public static final int RECEIVED = 1;

    public int type;
    private String time, message;

    public ChatItem(int type, String time, String message) {
        this.type = type;
        this.time = time;
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }
}
