/*
 * Drives the refer-a-friend row: it shows the rider's stored referral code and opens the system
 * share sheet when the share icon is tapped. The code is read from PreferenceManager each time
 * setData runs, not at construction, so a refresh after the code is saved shows the new value. A
 * tap only shares once setData has put a non-empty code on screen.
 */
package com.elsarix.gidicab_rider.views.HomeNotifications.ViewHolder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.PreferenceManager;

public class ReferFriendVH extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView referCodeTV;
    private Context context;
    private PreferenceManager preferenceManager;

    /**
     * The context is kept so that the share chooser can later be started from it.
     */
    public ReferFriendVH(View itemView, Context context) {
        super(itemView);
        this.context = context;
        preferenceManager = new PreferenceManager(context);

        TextView shareContentTV = itemView.findViewById(R.id.shareContentTV);
        referCodeTV = itemView.findViewById(R.id.referCodeTV);
        AppCompatImageView shareIV = itemView.findViewById(R.id.shareIV);

        shareContentTV.setTypeface(MyApplication.openSansLight);
        referCodeTV.setTypeface(MyApplication.openSansRegular);
        ((TextView) itemView.findViewById(R.id.freeRidesTV)).setTypeface(MyApplication.openSansRegular);
        ((TextView) itemView.findViewById(R.id.shareTV)).setTypeface(MyApplication.openSansRegular);

        shareIV.setOnClickListener(this);
    }

    /**
     * Must be called on bind, because the code text view starts with whatever the layout holds
     * until this runs.
     */
    public void setData() {
        referCodeTV.setText(preferenceManager.getReferrelCode());
    }


    @Override
    public void onClick(View v) {
        // An empty code means none is stored yet, so there is nothing to share and the tap does
        // nothing.
        if (referCodeTV.getText().toString().length() == 0)
            return;
        shareReferCode();
    }

    /**
     * The shared text is the stored share message; the code itself only appears in the chooser
     * title.
     */
    private void shareReferCode() {
        String app_name = context.getPackageName();
        String msg = preferenceManager.getReferalCodeShareMessage();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        context.startActivity(Intent.createChooser(sendIntent, "Share your referral code, " + preferenceManager.getReferrelCode()));
    }
}
