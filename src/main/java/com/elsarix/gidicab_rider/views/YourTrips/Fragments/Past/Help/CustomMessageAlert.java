/*
 * Shows a dialog where the rider types a free-form help message and hands it to a
 * HelpMessageListener. The constructor inflates the layout, wires the Send button and shows the
 * dialog at once, so create(context) alone puts it on screen and setListener is chained
 * afterwards. The listener is read only when Send is tapped, so attaching it after construction
 * still works.
 */
package com.elsarix.gidicab_rider.views.YourTrips.Fragments.Past.Help;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

public class CustomMessageAlert {

    private Context context;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;

    private EditText messageET;
    private Button sendBT;

    private HelpMessageListener listener;


    public CustomMessageAlert(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_custom_msg_alert, null, false);
        builder.setView(view);
        // The dialog is built once here. send dismisses it, and a later show() reuses the same
        // views and their typed text.
        alertDialog = builder.create();
        setView(view);
        show();
    }

    private void setView(View view) {
        messageET = view.findViewById(R.id.messageET);
        sendBT = view.findViewById(R.id.sendBT);
        sendBT.setOnClickListener(onSendClickListener);
        messageET.setTypeface(MyApplication.openSansRegular);
    }

    private View.OnClickListener onSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = messageET.getText().toString();
            // Empty text keeps the dialog open and flags the field; whitespace-only text has a
            // length above zero and passes.
            if (message.length() == 0) {
                messageET.setError(context.getString(R.string.message_is_empty));
                messageET.requestFocus();
                return;
            }
            // Without a listener the tap does nothing further and the dialog stays open;
            // dismissing comes only after the message is handed over.
            if (listener != null) {
                listener.onSendCustomMessage(message);
                alertDialog.dismiss();
            }
        }
    };


    public static CustomMessageAlert create(Context context) {
        return new CustomMessageAlert(context);
    }

    public void setListener(HelpMessageListener listener) {
        this.listener = listener;
    }

    public void show() {
        // A dialog is not shown for an Activity that is already finishing; for contexts that are
        // not an Activity the check is skipped.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) return;
        }
        alertDialog.show();
    }

}
