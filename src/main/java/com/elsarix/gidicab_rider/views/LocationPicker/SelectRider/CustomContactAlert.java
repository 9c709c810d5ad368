/*
 * Shows a modal form for typing a rider's name and mobile number, with a country dial-code picker.
 * The dialog is built and shown as soon as create is called. Submitting validates the fields,
 * joins the chosen dial code onto the number, and passes the result to the ContactListener as a
 * ContactItem. The listener is only read on submit, so it can be set after create. Between
 * validation and submit, the fields name and mobile hold the checked values.
 */
package com.elsarix.gidicab_rider.views.LocationPicker.SelectRider;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.utilities.CountryAdapter;
import com.elsarix.gidicab_rider.other.CountryPicker.CountryItem;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomContactAlert {

    private androidx.appcompat.app.AlertDialog alertDialog;
    private CoreActivity context;
    private ContactListener listener;

    private EditText nameET, mobileET;
    private TextView mobileCodeTv;
    private String mobile, name;

    /**
     * Private so that create is the only entry point; the dialog is on screen before the caller
     * gets the instance back.
     */
    private CustomContactAlert(CoreActivity context) {
        this.context = context;
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_custom_contact_alert, null, false);
        dialogBuilder.setView(dialogView);
        // Back presses and outside taps can't dismiss it, so it only closes through the close icon
        // or a successful submit.
        dialogBuilder.setCancelable(false);
        alertDialog = dialogBuilder.create();
        setView(dialogView);
        show();
    }

    private void setView(View v) {
        mobileCodeTv = v.findViewById(R.id.mobileCodeTV);

        nameET = v.findViewById(R.id.nameET);
        mobileET = v.findViewById(R.id.mobileET);

        Button submitBT = v.findViewById(R.id.submitBT);
        mobileCodeTv.setTypeface(MyApplication.openSansRegular);
        nameET.setTypeface(MyApplication.openSansRegular);
        mobileET.setTypeface(MyApplication.openSansRegular);
        submitBT.setTypeface(MyApplication.openSansRegular);
        ((TextView) v.findViewById(R.id.titleTV)).setTypeface(MyApplication.openSansRegular);


        mobileCodeTv.setOnClickListener(onMobileCodeClickListener);
        submitBT.setOnClickListener(onSubmitClickListener);
        v.findViewById(R.id.closeIV).setOnClickListener(onCloseClickListener);
    }


    /**
     * Checks the name first and then the mobile number. The first empty field gets an error
     * message and focus, and the check stops there. On success the mobile field becomes the dial
     * code plus the typed digits: "+44" and "7700900123" give "+447700900123".
     */
    private boolean validation() {
        name = nameET.getText().toString();
        mobile = mobileET.getText().toString();
        if (name.length() == 0) {
            nameET.setError(context.getString(R.string.please_fill_name));
            nameET.requestFocus();
            return false;
        }
        // Clears an error left over from an earlier failed attempt once the name is filled.
        nameET.setError(null);

        if (mobile.length() == 0) {
            mobileET.setError(context.getString(R.string.please_mibile_name));
            mobileET.requestFocus();
            return false;
        }
        mobileET.setError(null);
        String areaCode = mobileCodeTv.getText().toString();
        mobile = areaCode + mobile;
        return true;
    }


    public static CustomContactAlert create(CoreActivity context) {
        return new CustomContactAlert(context);
    }

    public void setListener(ContactListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog only when the context is not an Activity or is not finishing, because a
     * dialog window can't be attached to a finishing Activity.
     */
    public void show() {
        if (!(context instanceof Activity) || !context.isFinishing())
            alertDialog.show();
    }


    private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
        }
    };


    /**
     * Builds a new country-picker dialog on every tap. Each entry pairs a code from
     * Constants.countryAreaCodes with the name at the same index in Constants.countryNames, so the
     * two arrays must stay aligned.
     */
    private View.OnClickListener onMobileCodeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();


            View dialogView = (context).getLayoutInflater().inflate(R.layout.layout_country_selection, null);
            final List<CountryItem> itemList = new ArrayList<>();
            // Each stored code gets a "+" in front here, and that prefixed form is what ends up in
            // the dial-code field.
            for (int i = 0; i < Constants.countryAreaCodes.length; i++)
                itemList.add(new CountryItem("+" + Constants.countryAreaCodes[i], Constants.countryNames[i]));

            ListView list = dialogView.findViewById(R.id.countryList);
            final EditText searchET = dialogView.findViewById(R.id.countrySearchView);

            // The adapter starts empty; the text watcher below fills it.
            final CountryAdapter adapter = new CountryAdapter(context, R.layout.layout_country_item);
            list.setAdapter(adapter);

            searchET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Rebuilds the shown list on each keystroke from the full itemList. It keeps
                    // the items whose text form contains the query, ignoring case.
                    adapter.clear();
                    int size = itemList.size();
                    for (int i = 0; i < size; i++) {
                        CountryItem item = itemList.get(i);
                        if (item.toString().toLowerCase().contains(s.toString().toLowerCase())) {
                            Log.e("char", item.toString());
                            adapter.add(item);
                        }
                    }
                    // This placeholder has an empty code, which the item click handler uses to
                    // tell it apart from a real country.
                    if (adapter.getCount() == 0)
                        adapter.add(new CountryItem("", "No result found."));
                    list.setAdapter(adapter);
                    Log.e("char", s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The code is read from the tapped row's view rather than from the adapter.
                    TextView countryCodeTV = view.findViewById(R.id.countryItemCode);
                    // The "No result found." placeholder has no code and is not a choice.
                    if (countryCodeTV.getText().length() == 0) return;
                    Log.e("char", "selected :" + countryCodeTV.getText());
                    // This is the text that validation later puts in front of the typed number.
                    mobileCodeTv.setText(countryCodeTV.getText());
                    // This local alertDialog shadows the field, so only the picker closes and the
                    // contact form stays open.
                    alertDialog.dismiss();

                }
            });
            // Setting the text fires onTextChanged with an empty query. Every item contains the
            // empty string, so this is what first fills the list with all countries.
            searchET.setText(null);
            alertDialog.setView(dialogView);
            alertDialog.show();
        }
    };


    /**
     * On success the dialog closes only after the listener has the new ContactItem. If no listener
     * is set, the form stays open.
     */
    private View.OnClickListener onSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validation()) {

                if (listener == null)
                    return;
                ContactItem item = new ContactItem(name, mobile);
                listener.onClickCustomContactSubmit(item);
                alertDialog.dismiss();
            }
        }
    };
}
