/*
 * Shows a rating dialog with a star bar, a comment box, a submit button and a circular avatar, and
 * reports the result through RateInteractionListener. The dialog is displayed inside the
 * constructor, so setListener and setImage are chained onto an already visible dialog. The
 * listener has to be set before the user taps submit.
 */
package com.elsarix.gidicab_rider.views.RideCompleted;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.Utilities;
import com.squareup.picasso.Picasso;

public class RateRiderDialog implements View.OnClickListener {

    private Context context;
    private AlertDialog alertDialog;
    private ImageView userImageIV;
    private EditText commentsET;
    private RatingBar riderRB;
    private RateInteractionListener listener;

    public RateRiderDialog(Context context, float previousRatingValue){
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_rate_ride, null);
        userImageIV = view.findViewById(R.id.imageView2);
        riderRB = view.findViewById(R.id.rideRatingBar);
        commentsET = view.findViewById(R.id.userCommentsEditText);
        // Pre-selects the stars with the previous rating passed in.
        riderRB.setRating(previousRatingValue);

        Button button = view.findViewById(R.id.rateSubmitButton);
        Utilities.setFonts(MyApplication.openSansRegular, commentsET, button);
        button.setOnClickListener(this);
        builder.setView(view);

        // builder.show() creates and displays the dialog in one step.
        alertDialog = builder.show();
    }

    public RateRiderDialog setListener(RateInteractionListener listener) {
        this.listener = listener;
        return this;
    }

    public RateRiderDialog setImage(String imageUrl) {
        // The rounded avatar stands in while loading and after a failed load; CircleTransform
        // crops the loaded image into a circle.
        Picasso.with(context).load(imageUrl)
                .transform(new CircleTransform())
                .placeholder(R.drawable.ic_avatar_rounded)
                .error(R.drawable.ic_avatar_rounded)
                .into(userImageIV);
        return this;
    }

    @Override
    public void onClick(View view) {
        // The dialog closes even without a listener, in which case the rating and comment are
        // dropped.
        alertDialog.dismiss();
        if(listener!=null) listener.onRateSubmit(riderRB.getRating(), commentsET.getText().toString());
    }

    public static RateRiderDialog create(Context context, float previousRatingValue){
        return new RateRiderDialog(context, previousRatingValue);
    }
}
