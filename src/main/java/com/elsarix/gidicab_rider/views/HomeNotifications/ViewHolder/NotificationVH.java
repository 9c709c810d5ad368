/*
 * Binds one notification entry to a list row, showing its content and its date-time text in two
 * preset typefaces.
 */
package com.elsarix.gidicab_rider.views.HomeNotifications.ViewHolder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.views.HomeNotifications.NotificationItem;

public class NotificationVH extends RecyclerView.ViewHolder {

    private TextView notificationTV, timeTV;

    public NotificationVH(View itemView) {
        super(itemView);
        notificationTV = itemView.findViewById(R.id.notoficationTV);
        timeTV = itemView.findViewById(R.id.timeTV);

        notificationTV.setTypeface(MyApplication.openSansRegular);
        timeTV.setTypeface(MyApplication.openSansLight);
    }

    /**
     * Copies the item's content and date_time fields straight into the two text views, with no
     * formatting.
     */
    public void setData(NotificationItem item) {
        notificationTV.setText(item.content);
        timeTV.setText(item.date_time);
    }
}
