/*
 * Shows a list of Items in a dialog as soon as it is created and reports a chosen Item to a
 * PickerListener. It registers itself as the adapter's PickerListener and relays taps. By default
 * it acts as a plain picker: a tap dismisses the dialog and forwards the item at once. Calling
 * setTitle switches to confirm mode, which shows a title and an OK button. In that mode taps only
 * mark the selection, and OK dismisses the dialog and forwards whichever item is marked.
 */
package com.elsarix.gidicab_rider.other.ItemPicker;

import android.content.Context;
import android.content.Intent;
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
import com.elsarix.gidicab_rider.views.AddMoney.PaymentActivity;

import java.util.List;

public class ItemPicker implements PickerListener, View.OnClickListener {

    private Context context;
    private PickerListener listener;

    private AlertDialog alertDialog;
    private ItemRVAdapter adapter;
    /**
     * Id of the item to pre-select, compared case-insensitively as items arrive, so set it before
     * calling addItem or setData.
     */
    private String selectionId = "";
    private Button okBT;
    private boolean openAsPicker = true;
    private TextView tittleTV;

    public ItemPicker(Context context) {
        this.context = context;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.layout_picker, null);

        RecyclerView recyclerView = dialogLayout.findViewById(R.id.itemRV);
        okBT = dialogLayout.findViewById(R.id.okBT);
        tittleTV = dialogLayout.findViewById(R.id.tittleTV);

        tittleTV.setTypeface(MyApplication.openSansRegular);
        okBT.setTypeface(MyApplication.openSansRegular);

        okBT.setVisibility(View.GONE);
        tittleTV.setVisibility(View.GONE);

        adapter = new ItemRVAdapter(context, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        okBT.setOnClickListener(this);

        alertBuilder.setView(dialogLayout);
        // show() both creates and displays the dialog, so every later setter acts on a visible
        // dialog.
        alertDialog = alertBuilder.show();
    }

    @Override
    public void onClick(View view) {
        // Dismisses first, so OK closes the dialog even when nothing is selected or no listener is
        // set.
        alertDialog.dismiss();


        Item item = adapter.getSelectedItem();
        if(item == null){
            return;
        }
        if(listener == null){
            return;
        }

        listener.onSelectItem(item);
    }

    public ItemPicker setSelection(String id) {
        this.selectionId = id;
        return this;
    }

    public void addItem(Item item) {
        // Unlike setData, this only marks a match and never clears a flag; the list is not redrawn
        // until refresh() is called.
        if(item.getId().equalsIgnoreCase(selectionId)){
            item.setSelected(true);
        }
        adapter.addItem(item);
    }

    public final void refresh(){
        adapter.notifyDataSetChanged();
    }

    public ItemPicker setData(List<Item> data) {
        for(Item item:data){
            // Every item whose id matches is marked, so duplicate ids are all selected and
            // getSelectedItem then returns the first of them.
            if(item.getId().equalsIgnoreCase(selectionId)){
                item.setSelected(true);
            }else {
                item.setSelected(false);
            }
        }

        this.adapter.setData(data);
        return this;
    }

    public ItemPicker setListener(PickerListener listener) {
        this.listener = listener;
        return this;
    }

    public static ItemPicker create(Context context) {
        return new ItemPicker(context);
    }

    @Override
    public void onSelectItem(Item item) {
        if(openAsPicker) {
            alertDialog.dismiss();
        }
        // The listener check comes before both branches, so without a listener the special ids
        // below are ignored as well.
        if(listener == null){return;}

        if(openAsPicker){
            listener.onSelectItem(item);
        }else {
            // In confirm mode, the ids "no_card" and "no_borrow" close the dialog and show a hint;
            // "no_card" also opens PaymentActivity flagged as coming from payment options.
            if(item.getId().equalsIgnoreCase("no_card")){
                alertDialog.dismiss();
                Toast.makeText(context, R.string.add_your_card_as_payment_option, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, PaymentActivity.class);
                intent.putExtra("is_from_payment_options", true);
                context.startActivity(intent);
            }else if(item.getId().equalsIgnoreCase("no_borrow")){
                alertDialog.dismiss();
                Toast.makeText(context, R.string.add_your_card_as_payment_option, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public ItemPicker setTitle(String title) {
        openAsPicker = false;
        tittleTV.setVisibility(View.VISIBLE);
        okBT.setVisibility(View.VISIBLE);
        tittleTV.setText(title);
        return this;
    }

    public ItemPicker setCancelable(Boolean cancelable){
        alertDialog.setCancelable(cancelable);
        return this;
    }
}
