/*
 * Lists riders to book for. The rows are the rider ("Me", with the stored mobile number), then
 * contacts saved as JSON in preferences, then a final row with buttons to pick a phone contact or
 * enter one by hand. setContactList must be called to fill the list; until then it is empty and
 * shows nothing. Taps go to the ContactListener: history rows report their ContactItem, and the
 * last row reports which add option was chosen.
 */
package com.elsarix.gidicab_rider.views.LocationPicker.SelectRider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiderSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ContactItem> dataList;
    private Context context;
    private PreferenceManager preferenceManager;
    private ContactListener listener;
    /**
     * The type of each row depends only on its position, not on the data in it.
     */
    private int VIEW_TYPE_HISTORY = 1, VIEW_TYPE_ADD_CONTACTS = 2;

    public RiderSelectionAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
        preferenceManager = new PreferenceManager(context);
    }

    /**
     * Rebuilds the whole list, so repeated calls do not add duplicate rows. With two stored
     * contacts the list becomes Me, contact 1, contact 2, null: four rows, and row 3 is the
     * add-contacts row. A stored entry that fails to parse is skipped and the rest still load.
     */
    public RiderSelectionAdapter setContactList() {
        dataList.clear();
        JSONArray contactsArray = preferenceManager.getContactsArray();
        
        ContactItem myItem=new ContactItem("Me",preferenceManager.getMobileNumber());
        dataList.add(myItem);
        for (int i = 0; i < contactsArray.length(); i++) {
            try {
                JSONObject object = contactsArray.getJSONObject(i);
                ContactItem item = new ContactItem(object);
                Constants.makeLog("test " + item.getName());
                dataList.add(item);
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();

        //Add null object as end item
        dataList.add(null);

        return this;
    }

    public RiderSelectionAdapter setListener(ContactListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than history gets the add-contacts layout.
        if (viewType == VIEW_TYPE_HISTORY) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_contacts_histry_item, parent, false);
            return new ContactsHistoryView(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_add_contacts_item, parent, false);
            return new AddContactsView(view);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // After setContactList the list always has at least two elements, "Me" and the null, so
        // this is never the only row.
        if (position == dataList.size() - 1)
            return VIEW_TYPE_ADD_CONTACTS;
        else
            return VIEW_TYPE_HISTORY;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The add-contacts row is not bound, so its null data element is never read.
        if (getItemViewType(position) == VIEW_TYPE_HISTORY) {
            ((ContactsHistoryView) holder).setData(dataList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    public class ContactsHistoryView extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView contactTV;

        ContactsHistoryView(View itemView) {
            super(itemView);
            contactTV = itemView.findViewById(R.id.contactTV);
            contactTV.setTypeface(MyApplication.openSansLight);
            itemView.setOnClickListener(this);
        }

        public void setData(ContactItem item) {
            contactTV.setText(item.getName());
        }

        @Override
        public void onClick(View v) {
            // A tap on the "Me" row reports a ContactItem named "Me" with the rider's own stored
            // number.
            if (listener == null || getAdapterPosition() < 0)
                return;
            ContactItem contactItem = dataList.get(getAdapterPosition());
            listener.onClickContactItem(contactItem);
        }
    }


    public class AddContactsView extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView fromContactTV, customTV;

        AddContactsView(View v) {
            super(v);
            fromContactTV = v.findViewById(R.id.fromContactTV);
            customTV = v.findViewById(R.id.customTV);
            fromContactTV.setTypeface(MyApplication.openSansRegular);
            customTV.setTypeface(MyApplication.openSansRegular);
            ((TextView) v.findViewById(R.id.chooseRiderTV)).setTypeface(MyApplication.openSansLight);

            fromContactTV.setOnClickListener(this);
            customTV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener == null)
                return;
            // Only fromContactTV and customTV have this listener, so any click that is not on
            // fromContactTV is the custom-contact button.
            if (v.getId() == R.id.fromContactTV)
                listener.onClickPickContact();
            else
                listener.onClickCustomContact();
        }
    }
}
