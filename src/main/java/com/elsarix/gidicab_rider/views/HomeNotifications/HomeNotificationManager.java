/*
 * Inflates a notification panel, adds it hidden to the given root view, and fills its list from
 * the local notification database. The header toggles the list. Each load reads all notifications,
 * counts the ones flagged new for the badge and refreshes the adapter, and it marks them read
 * first when the list is open. A receiver, registered only while the panel is attached to a
 * window, reloads on each matching broadcast. loadNotifications replaces notificationItems and the
 * adapter reads it on every bind.
 */
package com.elsarix.gidicab_rider.views.HomeNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.Database.CabDatabase;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.views.HomeNotifications.ViewHolder.NotificationVH;
import com.elsarix.gidicab_rider.views.HomeNotifications.ViewHolder.ReferFriendVH;

import java.util.ArrayList;

/**
 * Notification panel of the home screen: the header shows the unread count and expands the list
 * (the referral row, then the stored notifications). A "notificationintent.?." broadcast reloads it.
 */
public class HomeNotificationManager {

    /**
     * View types of the adapter: one referral row, then one row per notification.
     */
    private static final int TYPE_REFER_FRIEND = 0, TYPE_NOTIFICATION = 1;

    private Context context;
    private CabDatabase cabDatabase;
    private View panelView;
    private RecyclerView notificationRV;
    private TextView countTV;
    /**
     * Each load replaces this list rather than updating it in place. The adapter reads this field
     * directly, so it always binds the latest list.
     */
    private ArrayList<NotificationItem> notificationItems = new ArrayList<>();
    private NotificationAdapter adapter = new NotificationAdapter();

    private HomeNotificationManager(View rootView, Context context) {
        this.context = context;
        cabDatabase = new CabDatabase(context);
        // Inflated with the root as parent for layout params but not attached; it is added at the
        // end of the constructor. rootView must be a ViewGroup, or the casts throw
        // ClassCastException.
        panelView = LayoutInflater.from(context).inflate(R.layout.layout_home_notifications, (ViewGroup) rootView, false);
        panelView.setVisibility(View.GONE);

        notificationRV = panelView.findViewById(R.id.notificationRV);
        notificationRV.setLayoutManager(new LinearLayoutManager(context));
        notificationRV.setAdapter(adapter);
        countTV = panelView.findViewById(R.id.notificationCountTV);
        TextView titleTV = panelView.findViewById(R.id.notificationTitleTV);
        titleTV.setTypeface(MyApplication.openSansRegular);
        countTV.setTypeface(MyApplication.openSansRegular);

        panelView.findViewById(R.id.notificationHeader).setOnClickListener(onHeaderClickListener);
        // Registered while the panel is in a window.
        panelView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Registering on attach and unregistering on detach keeps the pair balanced when
                // the panel leaves and re-enters a window. The not-exported flag keeps broadcasts
                // from other apps out.
                ContextCompat.registerReceiver(HomeNotificationManager.this.context, notificationReceiver, new IntentFilter("notificationintent.?."), ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                HomeNotificationManager.this.context.unregisterReceiver(notificationReceiver);
            }
        });
        ((ViewGroup) rootView).addView(panelView);
    }

    public static HomeNotificationManager CreateInstance(View rootView, Context context) {
        return new HomeNotificationManager(rootView, context);
    }

    public HomeNotificationManager show() {
        panelView.setVisibility(View.VISIBLE);
        loadNotifications();
        return this;
    }

    public void hide() {
        // Collapsing first means the next show starts with only the header visible.
        collapseView();
        panelView.setVisibility(View.GONE);
    }

    public void collapseView() {
        notificationRV.setVisibility(View.GONE);
    }

    /**
     * True while the list is expanded.
     */
    public boolean isShowing() {
        return notificationRV.getVisibility() == View.VISIBLE;
    }

    /**
     * An expanded list marks every notification read.
     */
    private void loadNotifications() {
        // Marking read comes before the read-back, so when the list is open the count below
        // reflects the marking. While the list is collapsed, the stored flags are left as they
        // are.
        if (isShowing()) {
            cabDatabase.setAllNotifsRead();
        }
        notificationItems = cabDatabase.getNotifications();
        int newCount = 0;
        for (NotificationItem item : notificationItems) {
            if (item.isNew)
                newCount++;
        }
        // Example: three stored notifications, two flagged new, list collapsed: the badge reads
        // "2" and is visible. With none new, the badge is hidden.
        countTV.setText("" + newCount);
        countTV.setVisibility(newCount == 0 ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private View.OnClickListener onHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isShowing()) {
                collapseView();
            } else {
                // The list is made visible before loading, so isShowing is true inside
                // loadNotifications and the rows get marked read.
                notificationRV.setVisibility(View.VISIBLE);
                loadNotifications();
            }
        }
    };

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNotifications();
        }
    };

    /**
     * Position 0 is the referral row; the notifications follow.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the referral row even when the database is empty, so the list never
            // has fewer than one row.
            return position == 0 ? TYPE_REFER_FRIEND : TYPE_NOTIFICATION;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_REFER_FRIEND)
                return new ReferFriendVH(inflater.inflate(R.layout.layout_refer_friend_item, parent, false), context);
            return new NotificationVH(inflater.inflate(R.layout.layout_notification_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Notification rows are offset by one for the referral row: with two notifications
            // there are three rows, and row 2 binds notificationItems[1].
            if (holder instanceof ReferFriendVH)
                ((ReferFriendVH) holder).setData();
            else
                ((NotificationVH) holder).setData(notificationItems.get(position - 1));
        }

        @Override
        public int getItemCount() {
            return notificationItems.size() + 1;
        }
    }
}
