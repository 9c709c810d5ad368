package com.elsarix.gidicab_rider.other;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

/**
 * Message dialog on R.layout.custom_dialog_box. It is shown inside the constructor, so the
 * chained setters fill a dialog that is already visible and callers need not call show. The title
 * and each button stay hidden until they are set.
 */
public class CustomAlertDialog {

    private AlertDialog dialog;
    private TextView titleTextView, messageTextView;
    private Button okButton, cancelButton;
    private Context context;

    public CustomAlertDialog(Context context) {
        this.context = context;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_box, null);
        alertBuilder.setView(dialogLayout);
        dialog = alertBuilder.create();

        titleTextView = dialogLayout.findViewById(R.id.title_text_view);
        messageTextView = dialogLayout.findViewById(R.id.message_text_view);
        okButton = dialogLayout.findViewById(R.id.button_ok);
        cancelButton = dialogLayout.findViewById(R.id.button_cancel);

        Utilities.setFonts(MyApplication.openSansRegular, titleTextView, messageTextView, okButton, cancelButton);

        titleTextView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        show();
    }

    /**
     * One OK button that only closes the dialog. A null or empty title leaves the title hidden.
     */
    public static CustomAlertDialog makeSimpleAlert(Context context, String title, String message) {
        return new CustomAlertDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setOkButton(context.getString(R.string.ok), null);
    }

    public CustomAlertDialog setTitle(String title) {
        titleTextView.setText(title);
        titleTextView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setMessage(String message) {
        messageTextView.setText(message);
        return this;
    }

    /**
     * Shows the HTML as styled text; its links open when tapped.
     */
    public CustomAlertDialog setHtmlContentMessage(String html) {
        messageTextView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public CustomAlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * The listener, if any, runs first; the dialog is dismissed after it either way.
     */
    public CustomAlertDialog setOkButton(String text, View.OnClickListener listener) {
        setButton(okButton, text, listener);
        return this;
    }

    public CustomAlertDialog setCancelButton(String text, View.OnClickListener listener) {
        setButton(cancelButton, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
    }

    public void show() {
        // A finishing Activity gets no dialog.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
