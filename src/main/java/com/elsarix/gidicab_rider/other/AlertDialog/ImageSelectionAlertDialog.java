/*
 * Builds a dialog that lets the user pick camera or gallery as an image source, shows it right
 * away, and reports the choice as the string "camera" or "gallery" through ImageSelectorListner.
 * The constructor inflates the layout, styles the title and both options, calls show() and then
 * wires the two click handlers. As a result, setListener, setTitle and setCancelable are chained
 * onto a dialog that is already on screen. Tapping an option passes its string to the listener and
 * then dismisses the dialog; while no listener is set, taps do nothing and the dialog stays open.
 */
package com.elsarix.gidicab_rider.other.AlertDialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;

public class ImageSelectionAlertDialog {

    LinearLayout cameraLL,galleryLL;
    AlertDialog.Builder alertBuilder;
    AlertDialog dialog;
    private final TextView titleTextView;
    private final TextView cameraTV,galleryTV;
    private View tittleLine;
    private Context context;

    /**
     * Read at click time rather than at construction, so a listener set after the constructor
     * returns still receives the choice.
     */
    ImageSelectorListner imageSelectorListner;

    public ImageSelectionAlertDialog setListener(ImageSelectorListner imageSelectorListner){
        this.imageSelectorListner = imageSelectorListner;
        return this;
    }


    public ImageSelectionAlertDialog(Context context) {
        this.context = context;
        alertBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.imageselection_dialog_boxnew, null);
        alertBuilder.setView(dialogLayout);
        dialog = alertBuilder.create();

        titleTextView = dialogLayout.findViewById(R.id.title_text_view);
        cameraTV = dialogLayout.findViewById(R.id.cameraTV);
        galleryTV = dialogLayout.findViewById(R.id.galleryTV);

        cameraLL = dialogLayout.findViewById(R.id.cameraLL);
        galleryLL = dialogLayout.findViewById(R.id.galleryLL);



        tittleLine = dialogLayout.findViewById(R.id.dash);

        titleTextView.setText(context.getString(R.string.choose_an_action));

        titleTextView.setTypeface(MyApplication.openSansSemiBold);


        cameraTV.setTypeface(MyApplication.openSansRegular);

        galleryTV.setTypeface(MyApplication.openSansRegular);




        show();


        cameraLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(imageSelectorListner == null){
                    return;
                }
                imageSelectorListner.onSelected("camera");
                dismiss();
            }
        });

        galleryLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(imageSelectorListner == null){
                    return;
                }
                imageSelectorListner.onSelected("gallery");
                dismiss();
            }
        });

    }

    public ImageSelectionAlertDialog setTitle(String text) {
        titleTextView.setText(text);
        // A null or empty title hides the divider under it; a later non-empty title does not bring
        // the divider back.
        if (text == null || text.equalsIgnoreCase("")) {
            tittleLine.setVisibility(View.GONE);
        }

        return this;
    }

    /**
     * Controls whether the back button and taps outside the dialog can dismiss it.
     */
    public ImageSelectionAlertDialog setCancelable(Boolean value) {
        dialog.setCancelable(value);
        return this;
    }




    private View.OnClickListener defaultListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialog.dismiss();
        }
    };


    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        // Skips showing when the context is an Activity that is already finishing; any other kind
        // of context shows the dialog without this check.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        dialog.show();
    }


}
