/*
 * Supplies a fixed list of navigation drawer rows to a RecyclerView and forwards row taps to a
 * NavigationItemClickListener. The constructor fills the list once from string and drawable
 * resources. Each bound row shows a title and a Picasso-loaded icon. A tap passes the item's getId
 * value rather than its position, so the listener must recognise those ids.
 */
package com.elsarix.gidicab_rider.views.NavigationDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.ViewHolder> {

    private NavigationItemClickListener clickListener;
    private Context mContext;
    /**
     * Filled only by initializeDrawerItems; calling that method a second time would append
     * duplicate rows.
     */
    private ArrayList<NavItem> navItems;

    public NavigationAdapter(Context mContext, NavigationItemClickListener clickListener) {
        this.mContext = mContext;
        navItems = new ArrayList<>();
        this.clickListener = clickListener;
        // Must run after mContext is assigned, because every title is resolved through
        // mContext.getString.
        initializeDrawerItems();
    }

    /**
     * Insertion order is display order. The first argument need not match the shown title; for
     * example, the add-money row is keyed by nav_add_money but shows the fund_wallet text.
     */
    void initializeDrawerItems() {
        navItems.add(new NavItem(R.string.nav_your_trips, mContext.getString(R.string.nav_my_trips), R.drawable.ic_yourtrip));
        navItems.add(new NavItem(R.string.nav_payment_options, mContext.getString(R.string.nav_payment_options), R.drawable.ic_paymentoption));
        navItems.add(new NavItem(R.string.nav_add_money, mContext.getString(R.string.fund_wallet), R.drawable.ic_addmoney));
        navItems.add(new NavItem(R.string.nav_borrowed_trips, mContext.getString(R.string.nav_borrowed_trips), R.drawable.ic_borrowtrip));
        navItems.add(new NavItem(R.string.nav_favourite_destinations, mContext.getString(R.string.nav_favourite_destinations), R.drawable.ic_favourite_destination));
        navItems.add(new NavItem(R.string.nav_favourite_driver, mContext.getString(R.string.nav_favourite_driver), R.drawable.ic_favouritedriver));
        navItems.add(new NavItem(R.string.ewallet, mContext.getString(R.string.ewallet), R.drawable.ewallet));
        navItems.add(new NavItem(R.string.nav_Settings, mContext.getString(R.string.nav_Settings), R.drawable.ic_settings));
        navItems.add(new NavItem(R.string.nav_support_messages, mContext.getString(R.string.nav_support_messages), R.drawable.ic_supportmessage));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_navigation_drawer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(navItems.get(position));
    }

    @Override
    public int getItemCount() {
        return navItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvNavTitle;
        ImageView iconIV;

        ConstraintLayout clNavRow;

        public ViewHolder(View view) {
            super(view);

            tvNavTitle = view.findViewById(R.id.tvNavTitle);
            clNavRow = view.findViewById(R.id.clNavRow);
            iconIV = view.findViewById(R.id.icon);

            tvNavTitle.setTypeface(MyApplication.openSansLight);

            clNavRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up when the tap happens, from the holder's current
                    // adapter position, so a recycled holder reports the item it now shows.
                    NavItem navItem = navItems.get(getAdapterPosition());

                    clickListener.onNavItemClick(navItem.getId());

                }
            });

        }

        public void setData(NavItem data) {
            tvNavTitle.setText(data.getTitle());
            // The icon is loaded by drawable resource id; Picasso cancels any earlier request into
            // the same recycled ImageView.
            Picasso.with(mContext).load(data.getIcon()).into(iconIV);
        }
    }

}
