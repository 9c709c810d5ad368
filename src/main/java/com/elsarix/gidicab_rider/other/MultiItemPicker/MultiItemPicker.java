/*
 * Builds a dialog and shows it at once, listing payment items in a RecyclerView backed by
 * MultiItemRVAdapter, and acts as that adapter's PickerListener. The adapter toggles selection per
 * row and calls onSelectItem for each newly selected row. Two special ids there dismiss the dialog
 * with a prompt, and one also opens PaymentActivity. The OK button collects the selected items and
 * hands them to the MultPickerListener. The dialog is already visible after construction, so
 * setData, setTitle, setListener and setCancelable are chained afterwards and change it in place.
 */
package com.elsarix.gidicab_rider.other.MultiItemPicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.ItemPicker.Item;
import com.elsarix.gidicab_rider.other.ItemPicker.PickerListener;
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;

import java.util.List;

public class MultiItemPicker implements PickerListener, View.OnClickListener {

    private Context context;
    private TextView tittleTV;
    private MultiItemRVAdapter adapter;
    private AlertDialog alertDialog;
    private Button okBT;
    private MultPickerListener listener;

    public MultiItemPicker(Context context) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_picker, null);

        RecyclerView recyclerView = view.findViewById(R.id.itemRV);
        okBT = view.findViewById(R.id.okBT);
        tittleTV = view.findViewById(R.id.tittleTV);
        tittleTV.setTypeface(MyApplication.openSansRegular);
        okBT.setTypeface(MyApplication.openSansRegular);
        // The OK button and title stay hidden until setTitle is called, so without a title the
        // selection cannot be confirmed through onClick.
        okBT.setVisibility(View.GONE);
        tittleTV.setVisibility(View.GONE);

        adapter = new MultiItemRVAdapter(this.context, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setAdapter(adapter);

        okBT.setOnClickListener(this);

        builder.setView(view);

        // show() both creates and displays the dialog, so the picker is on screen as soon as it is
        // constructed.
        alertDialog = builder.show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View view) {
        // With nothing selected the dialog stays open; getSelectedItemList rebuilds its list on
        // every call, so the listener gets a freshly scanned list.
        if (adapter.getSelectedItemList().size() == 0) {
            Toast.makeText(context, R.string.please_select_atleast_one_paymen_option, Toast.LENGTH_SHORT).show();
            return;
        }
        alertDialog.dismiss();
        // The dialog is dismissed before the null check, so without a listener the confirmed
        // selection is simply dropped.
        if (listener == null) return;
        listener.onSelectMultiItem(adapter.getSelectedItemList());
    }

    /**
     * Appends without notifying the RecyclerView; call refresh afterwards so the new rows appear.
     */
    public void addItem(Item item) {
        adapter.addItem(item);
    }

    public final void refresh() {
        adapter.notifyDataSetChanged();
    }

    public MultiItemPicker setData(List<Item> dataList) {
        adapter.setData(dataList);
        return this;
    }

    public MultiItemPicker setListener(MultPickerListener listener) {
        this.listener = listener;
        return this;
    }

    public static MultiItemPicker create(Context context) {
        return new MultiItemPicker(context);
    }

    @Override
    public void onSelectItem(Item item) {
        // Without a listener the special ids below are ignored, although the adapter has already
        // marked the item selected.
        if (listener == null) return;
        // 'no_card' closes the dialog and opens PaymentActivity with a flag marking it as launched
        // from payment options; 'no_borrow' only closes the dialog with the same message; any
        // other id needs nothing here.
        if (item.getId().equalsIgnoreCase("no_card")) {
            alertDialog.dismiss();
            Toast.makeText(context, R.string.add_your_card_as_payment_option, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, PaymentActivity.class);
            intent.putExtra("is_from_payment_options", true);
            context.startActivity(intent);
        } else if (item.getId().equalsIgnoreCase("no_borrow")) {
            alertDialog.dismiss();
            Toast.makeText(context, R.string.add_your_card_as_payment_option, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Showing a title also reveals the OK button, which is the only way onClick is reached.
     */
    public MultiItemPicker setTitle(String title) {
        tittleTV.setVisibility(View.VISIBLE);
        okBT.setVisibility(View.VISIBLE);
        tittleTV.setText(title);
        return this;
    }

    public MultiItemPicker setCancelable(Boolean isCancelable) {
        alertDialog.setCancelable(isCancelable);
        return this;
    }
}
