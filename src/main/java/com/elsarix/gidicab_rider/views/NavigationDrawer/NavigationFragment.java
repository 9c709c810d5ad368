/*
 * Shows the drawer header (user name, rating, profile photo and SOS button) and the list of drawer
 * rows, and links the drawer to the toolbar. onCreateView finds the views and fills them from
 * PreferenceManager. The host must then call initializeDrawer, which needs those views, to attach
 * the toggle, install NavigationAdapter and store the listener. Taps on rows, the profile photo
 * and SOS all go to that single listener, and photo and SOS taps are ignored until it is set. On
 * each drawer open the name and photo are re-read, and the photo is reloaded only when its URL has
 * changed.
 */
package com.elsarix.gidicab_rider.views.NavigationDrawer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.elsarix.gidicab_rider.other.PreferenceManager;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.squareup.picasso.Picasso;

public class NavigationFragment extends Fragment {

    private RecyclerView navItemList;
    private ImageView profilePhoto;
    private TextView ratingTV;
    private TextView usernameTextView;
    private NavigationItemClickListener navigationItemClickListener;
    private PreferenceManager preferenceManager;
    private View sosBT;

    /**
     * Last URL loaded into profilePhoto; setProfileImage compares against it to skip reloading an
     * unchanged image.
     */
    private String profileImageUrl = "";

    public NavigationFragment() {
    }

    /**
     * Must be called after onCreateView, because it sets an adapter on navItemList, which is null
     * before then.
     */
    public void initializeDrawer(DrawerLayout drawerLayout, Toolbar toolbar, NavigationItemClickListener navigationItemClickListener) {

        this.navigationItemClickListener = navigationItemClickListener;

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // A fresh PreferenceManager is made on each open and name and photo are re-read,
                // so values saved since the last open appear; the rating is not refreshed here.
                preferenceManager = new PreferenceManager(getContext());
                setProfileImage();
                // Uses the same rule as onCreateView: facebook accounts show the full name and all
                // others show the user name.
                usernameTextView.setText(preferenceManager.getAccountType().equalsIgnoreCase("facebook") ? preferenceManager.getUserFullName() : preferenceManager.getUserName());
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Sets the toolbar's drawer indicator to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        // Each call creates a new adapter and adds another drawer listener, so calling this twice
        // rebuilds the rows and doubles the open handling.
        navItemList.setAdapter(new NavigationAdapter(getActivity(), navigationItemClickListener));

    }

    private void setProfileImage() {

        String profileImage = preferenceManager.getUserProfileImage();

        Constants.makeLog("pic url : " + profileImage);

        // equalsIgnoreCase returns false for a null argument, so a null stored URL triggers a
        // load. When the stored URL changes, the photo reloads once, and later opens skip the
        // request.
        if (!profileImageUrl.equalsIgnoreCase(profileImage)) {
            profileImageUrl = profileImage;

            // The same avatar drawable is shown while loading and on error, and CircleTransform is
            // applied to the loaded image.
            Picasso.with(getActivity())
                    .load(profileImage)
                    .transform(new CircleTransform())
                    .error(R.drawable.ic_avatar_rounded_black).placeholder(R.drawable.ic_avatar_rounded_black)
                    .into(profilePhoto);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_navigation, container, false);

        navItemList = v.findViewById(R.id.rvNavigation);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        navItemList.setLayoutManager(linearLayoutManager);
        navItemList.setItemAnimator(new DefaultItemAnimator());

        preferenceManager = new PreferenceManager(getContext());

        usernameTextView = v.findViewById(R.id.usernameTextViewNav);
        ratingTV = v.findViewById(R.id.ratingTV);
        profilePhoto = v.findViewById(R.id.imageViewProfilePhotoNav);
        RatingBar rating = v.findViewById(R.id.rating);
        sosBT = v.findViewById(R.id.sosBT);

        usernameTextView.setTypeface(MyApplication.openSansRegular);
        ratingTV.setTypeface(MyApplication.openSansRegular);

        String username = preferenceManager.getUserName();
        String loginType = preferenceManager.getAccountType();

        if (loginType.equalsIgnoreCase("facebook"))
            username = preferenceManager.getUserFullName();

        usernameTextView.setText(username);

        // The stored rating must be a numeric string; for example, "4.256" becomes 4.256f, which
        // ratingTV shows as "4.26" in the default locale and the RatingBar shows as stars.
        float ratingValue = Float.parseFloat(preferenceManager.getUserRating());

        ratingTV.setText(String.format("%.2f", ratingValue));

        // Seeds profileImageUrl so the first drawer open does not reload this same photo.
        profileImageUrl = preferenceManager.getUserProfileImage();

        rating.setRating(ratingValue);

        Picasso.with(getActivity())
                .load(profileImageUrl)
                .transform(new CircleTransform())
                .error(R.drawable.ic_avatar_rounded_black).placeholder(R.drawable.ic_avatar_rounded_black)
                .into(profilePhoto);

        // Sends the view's own id, so the listener has to handle R.id.imageViewProfilePhotoNav
        // alongside the row ids.
        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navigationItemClickListener == null)
                    return;

                navigationItemClickListener.onNavItemClick(R.id.imageViewProfilePhotoNav);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here because sosBT was assigned in onCreateView; the listener is null-checked
        // because initializeDrawer may not have run yet.
        sosBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navigationItemClickListener == null)
                    return;

                navigationItemClickListener.onNavItemClick(R.id.sosBT);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
