/*
 * Adapter for the booked-rides list, one row per BookedRideDataSet. Rows are added one at a time
 * through add, and remove(index) drops the row at that index. Each ViewHolder binds a row's date,
 * time and addresses. It routes every button tap to one onClick that branches on the view id.
 * Cancel asks for confirmation, then reports the trip id and row position to the listener. Driver
 * details opens AssignedDriverDetailActivity with the row's driver JSON. The two location icons
 * open a map app at the pickup or drop coordinates.
 */
package com.elsarix.gidicab_rider.views.BookedRides;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class BookedRideAdapter extends RecyclerView.Adapter< BookedRideAdapter.ViewHolder > {

    /**
     * Optional; while it is null, confirming a cancel only closes the dialog.
     */
    private BookedRideListener listener;
    private Context context;
    private List<BookedRideDataSet> dataList;

    public BookedRideAdapter( Context context ) {
        this.context = context;
        // The list starts empty and changes only through add and remove.
        this.dataList = new ArrayList<>();
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public BookedRideAdapter setListener(BookedRideListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Appends at the end and redraws the whole list.
     */
    public void add( BookedRideDataSet brds ) {
        this.dataList.add( brds );
        notifyDataSetChanged();
    }

    /**
     * The index must be within 0 and size minus one or List.remove throws. Later rows shift down
     * by one, so positions captured before the removal no longer match them.
     */
    public void remove( int index ) {
        this.dataList.remove( index );
        notifyItemRemoved( index );
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {

        // Passing the parent with false applies its layout params without attaching the view,
        // because the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context)
                .inflate( R.layout.booked_rides_item, parent, false );

        return new ViewHolder( view );
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.setData( dataList.get( position ) );
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Reused across rows, so setData must set every view that varies from one ride to another.
     */
    public class ViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView date , time ;
        private TextView bookedFrom , bookedTo;
        private Button cancelTripButton, viewDriverDetailButton;
        private TextView fromTitle, toTitle;

        public ViewHolder( View itemView ) {
            super( itemView );

            date    = itemView.findViewById( R.id.bookedDate );
            time    = itemView.findViewById( R.id.bookedTime );
            bookedFrom        = itemView.findViewById( R.id.bookedFrom );
            bookedTo          = itemView.findViewById( R.id.bookedTo );

            cancelTripButton        = itemView.findViewById(R.id.cancel_trip_button);
            viewDriverDetailButton  = itemView.findViewById(R.id.view_driver_detail);

            fromTitle = itemView.findViewById( R.id.from_title );
            toTitle = itemView.findViewById( R.id.to_title );

            date.setTypeface( MyApplication.openSansBold );
            time.setTypeface( MyApplication.openSansBold );
            bookedFrom.setTypeface( MyApplication.openSansRegular );
            bookedTo.setTypeface( MyApplication.openSansRegular );

            cancelTripButton.setTypeface( MyApplication.openSansLight );
            viewDriverDetailButton.setTypeface( MyApplication.openSansLight );

            fromTitle.setTypeface( MyApplication.openSansRegular );
            toTitle.setTypeface( MyApplication.openSansRegular );


            // All clickable children share this holder's onClick.
            cancelTripButton.setOnClickListener( this );
            viewDriverDetailButton.setOnClickListener( this );
            viewDriverDetailButton.setOnClickListener( this );
            itemView.findViewById(R.id.fromLocIV).setOnClickListener(this);
            itemView.findViewById(R.id.toLocIV).setOnClickListener(this);

        }

        public void setData( BookedRideDataSet data ) {

            date.setText( data.date );
            time.setText( data.time );

            bookedFrom.setText( data.from );
            bookedTo.setText( data.to );

            // An empty driver name means no driver is assigned yet, so the detail button hides.
            // driverName must not be null, because equals is called on it.
            if (data.driverName.equals("")) {
                viewDriverDetailButton.setVisibility(View.GONE);
            } else {
                viewDriverDetailButton.setVisibility(View.VISIBLE);
            }




        }

        @Override
        public void onClick(View v) {
            // Captured as final so the confirm callback reports the row that was tapped even
            // though it runs later.
            final int CURRENT_POSTION = getAdapterPosition();
            // A row being removed or not yet laid out has no position, and so no item.
            if (CURRENT_POSTION == RecyclerView.NO_POSITION) return;

            final BookedRideDataSet rowData = dataList.get( CURRENT_POSTION );

            if ( v.getId() == R.id.cancel_trip_button ) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setMessage("Cancel Trip?");
                alertDialog.setCancelButton(context.getString(R.string.no), null);
                // Only the yes button reaches the listener, and it dismisses the dialog first.
                alertDialog.setOkButton(context.getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        if (listener != null) {
                             listener.onCancelBookedTrip(rowData.trip_id, CURRENT_POSTION);
                        }

                    }
                });
                alertDialog.show();

            } else if ( v.getId() == R.id.view_driver_detail ) {
                Intent assignedDriverDetailIntent =
                        new Intent( context, AssignedDriverDetailActivity.class );

                assignedDriverDetailIntent.putExtra( "trip_id", rowData.trip_id );
                assignedDriverDetailIntent.putExtra( "from", rowData.trip_id );
                assignedDriverDetailIntent.putExtra( "to", rowData.trip_id );
                // AssignedDriverDetailActivity reads only driver_details_json from these extras.
                assignedDriverDetailIntent.putExtra( "driver_details_json", rowData.driverDetailJSonString );

                context.startActivity(assignedDriverDetailIntent);
            } else if (v.getId() == R.id.fromLocIV) {
                // A zero latitude or zero longitude counts as no location, so (6.5, 0) shows the
                // toast. setLatlng must have been called, or the getter returns null.
                if (rowData.getFromLatlng().latitude != 0 && rowData.getFromLatlng().longitude != 0) {
                    goToLocGoogleMap(
                            rowData.getFromLatlng().latitude + "",
                            rowData.getFromLatlng().longitude + "",
                            rowData.from
                    );
                } else {
                    Toast.makeText( context, context.getString(R.string.location_not_specified), Toast.LENGTH_SHORT).show();
                }

            } else if (v.getId() == R.id.toLocIV) {
                if (rowData.getToLatlng().latitude != 0 && rowData.getToLatlng().longitude != 0) {
                    goToLocGoogleMap(
                            rowData.getToLatlng().latitude + "",
                            rowData.getToLatlng().longitude + "",
                            rowData.to
                    );
                } else {
                    Toast.makeText( context, context.getString(R.string.location_not_specified), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * For "6.5", "3.4" and "Ikeja" this builds geo:6.5,3.4?q=6.5%2C3.4(Ikeja)&z=16, which asks
         * the map app to drop a labelled pin at street-level zoom. With no app for geo URIs, a
         * toast shows instead.
         */
        private void goToLocGoogleMap(String latitude, String longitude, String locName) {
            try {
                String uri = "geo:" + latitude + "," + longitude;
                Uri gmmIntentUri = Uri.parse(uri + "?q=" + Uri.encode(latitude + "," + longitude + "(" + locName + ")") + "&z=16");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                context.startActivity(mapIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_map_application_found, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
