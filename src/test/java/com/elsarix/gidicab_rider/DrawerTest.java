package com.elsarix.gidicab_rider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DrawerTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        signIn();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(6.4541);
        location.setLongitude(3.3947);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(() -> true);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        androidx.appcompat.widget.Toolbar tb = home.findViewById(R.id.toolbar);
        for (int i = 0; i < tb.getChildCount(); i++) System.out.println("TB " + tb.getChildAt(i));
        for (int i = 0; i < tb.getChildCount(); i++) if (tb.getChildAt(i) instanceof android.widget.ImageButton) tb.getChildAt(i).performClick();
        for (int k = 0; k < 20; k++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); System.out.println("vis " + drawer.isDrawerVisible(Gravity.START) + " open " + drawer.isDrawerOpen(Gravity.START) + " " + home.findViewById(R.id.fragmentNavDrawer)); }
        waitFor(() -> { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); return drawer.isDrawerOpen(Gravity.START); });
        System.out.println("NAME " + text(home, R.id.usernameTextViewNav) + " RATING " + text(home, R.id.ratingTV));
        RecyclerView rv = home.findViewById(R.id.rvNavigation);
        System.out.println("rows " + rv.getChildCount());
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            System.out.println(i + " " + (h == null ? null : ((TextView) h.itemView.findViewById(R.id.tvNavTitle)).getText()));
            if (h != null) {
                h.itemView.findViewById(R.id.clNavRow).performClick();
                waitFor(() -> true);
                System.out.println(" -> " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
        }
        c.pause().stop().destroy();
    }
}
