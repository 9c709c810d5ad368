/*
 * Lists past trips as rows showing a date, trip id, fare and a static map image of the route; the
 * image comes from a maps URL that embeds the trip's encoded polyline. addItem only appends to
 * dataList and does not notify, so the caller must notify the adapter before new rows appear. Once
 * the Picasso transform's callback reports a map bitmap, it is kept in imageCache by URL, and
 * later binds of the same URL load it from there through Glide. Tapping a row opens
 * RideDetailActivity with the polyline and the trip's JSON as extras.
 */
package com.elsarix.gidicab_rider.views.RideHistory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elsarix.gidicab_rider.Config.Config;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.PiccassoOnBitmapReadyListner;
import com.elsarix.gidicab_rider.other.PiccasoGetBitmapTransform;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.ViewHolder> {

    private Context context;
    private List<TripData> dataList;
    /**
     * The first is the size for list rows; the second is the size for the detail view.
     */
    private String staticMapImageDimen, staticMapDetailImageDimen;
    /**
     * Keyed by the full map URL, so a route at the same size reuses one bitmap; no entry is ever
     * removed while the adapter exists.
     */
    private Map<String, Bitmap> imageCache;


    public RideHistoryAdapter(Context context, String staticMapImageDimen, String staticMapDetailImageDimen) {
        this.context = context;
        this.dataList = new ArrayList<>();
        this.imageCache = new HashMap<>();
        this.staticMapImageDimen = staticMapImageDimen;
        this.staticMapDetailImageDimen = staticMapDetailImageDimen;
        Constants.makeLog("image dimen: " + staticMapImageDimen);
    }

    public void addItem(TripData item) {
        dataList.add(item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ride_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView staticMapView;
        TextView dateTextView, tripIDTextView, fareTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            staticMapView = itemView.findViewById(R.id.staticMapView);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            tripIDTextView = itemView.findViewById(R.id.tripIdTextView);
            fareTextView = itemView.findViewById(R.id.fareTextView);

            tripIDTextView.setTypeface(MyApplication.openSansBold);
            fareTextView.setTypeface(MyApplication.openSansRegular);
            dateTextView.setTypeface(MyApplication.openSansLight);

            itemView.setOnClickListener(this);
        }

        public void setData(TripData object) {
            dateTextView.setText(object.date);
            tripIDTextView.setText(object.tripId);
            fareTextView.setText(object.fare);

            // This list-size URL is both the download address and the cache key.
            final String mapUrl = getMapURL(object.encodedPolyLine, staticMapImageDimen);
            if (imageCache.containsKey(mapUrl)) {
                // A load still pending for the trip this holder showed before must not land here.
                Picasso.with(context).cancelRequest(staticMapView);
                Glide.with(context).load(imageCache.get(mapUrl)).thumbnail(0.01f).into(staticMapView);
            } else {
                // Clears the recycled row's old map so the previous trip's route is not shown
                // while this one downloads.
                staticMapView.setImageBitmap(null);
                Picasso.with(context).load(mapUrl).transform(new PiccasoGetBitmapTransform(mapUrl, new PiccassoOnBitmapReadyListner() {
                    @Override
                    public void onBitmapReady(String url, Bitmap bitmap) {
                        imageCache.put(url, bitmap);
                    }
                })).into(staticMapView);
            }
        }

        @Override
        public void onClick(View view) {
            // A row tapped while a new page is being added has no position until the next layout.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            TripData object = dataList.get(getAdapterPosition());
            getMapURL(object.encodedPolyLine, staticMapDetailImageDimen);
            Intent rideDetailIntent = new Intent(context, RideDetailActivity.class);
            // These extra keys match the ones RideDetailActivity reads in onCreate and initViews.
            rideDetailIntent.putExtra("directions", object.encodedPolyLine);
            rideDetailIntent.putExtra("data_json", object.jsonObject.toString());
            context.startActivity(rideDetailIntent);
        }

        private String getMapURL(String encodedPolyline, String dimens) {
            // Picasso opens its own connection, so the server setting is applied to the URL here.
            return Config.serverUrl("https://maps.googleapis.com/maps/api/staticmap?size=" +
                    dimens + "&path=weight:10|color:orange|enc:" +
                    encodedPolyline + "&key=YOUR_GOOGLE_MAPS_API_KEY");
        }

    }
}
