/*
 * Offers two ways into rider login: a Facebook sign-in and a plain start button that opens
 * loginInputActivity. The Facebook result comes back through onActivityResult into the
 * CallbackManager, which calls the registered callback. That callback asks the Graph API for the
 * user's profile and posts the Facebook id to the social-login endpoint. A registered user's
 * session and token are stored and the FCM token is pushed before HomeActivity opens; an
 * unregistered user's profile fields are passed to loginInputActivity. A receiver registered in
 * onCreate and unregistered in onDestroy closes this screen when the login flow broadcasts that it
 * has finished.
 */
package com.elsarix.gidicab_rider.views.Login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.interfaces.FCMTokenUpdateListener;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.FCMTokenUpdate;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.utilities.Constants;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;
import com.elsarix.gidicab_rider.views.HomeActitvity.HomeActivity;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLoginActivity extends CoreActivity
{
    /**
     * Created in initViews, which onCreate runs before any login can start, so onActivityResult
     * always has a manager to forward to.
     */
    private CallbackManager callbackManager;
    TextView titleTV;    private TextView getStatBT;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        Utilities.setCustomTitleFont(this,toolbar);

        // Runs before initViews because initViews already uses LoginManager and CallbackManager.
        FacebookSdk.sdkInitialize(context);
        initViews();
        // The receiver is removed in onDestroy, so the screen is closed only while this activity
        // exists.
        registerReceiver(handlerLoginFinished, new IntentFilter("userloginfinish.?."));
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        callbackManager = CallbackManager.Factory.create();
        // Clears any earlier Facebook session, so the next button tap shows the login dialog again
        // instead of reusing a cached account.
        LoginManager.getInstance().logOut();
        titleTV=findViewById(R.id.titleTV);
        getStatBT=findViewById(R.id.getStatBT);
        titleTV.setTypeface(MyApplication.openSansSemiBold);
        getStatBT.setTypeface(MyApplication.openSansRegular);
        TextView orTV = findViewById(R.id.orTV);
        orTV.setTypeface(MyApplication.openSansLight);


        // Shared-element window transitions exist only from API 21. ChangeBounds animates the
        // shared views' size and position over 500 ms when this screen is entered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ChangeBounds changeBounds = new ChangeBounds();
            changeBounds.setDuration(500);
            getWindow().setSharedElementEnterTransition(changeBounds);
        }

        LoginManager.getInstance().logOut();
        // These callbacks run only after onActivityResult hands the login result to
        // callbackManager. Cancel and error are only logged, and the user stays on this screen.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                Constants.makeLog("Login success");
                // Queries the logged-in user's own profile with the new access token. The callback
                // hands the profile JSON to the server check.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Constants.makeLog("response: " + response.toString());
                                _validateSocialMediaLogin(object);
                            }
                        });
                Bundle parameters = new Bundle();
                // These are the fields that openOtpVerificationPage later copies into extras: id,
                // name, gender, email and the large picture URL.
                parameters.putString("fields", "id,name,link,gender,birthday,email,picture.type(large)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Constants.makeLog("cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Constants.makeLog("error");
            }
        });

    }

    /**
     * Button handler that starts the Facebook login with profile and email read permissions; the
     * result arrives in onActivityResult.
     */
    public void onClickSocialNW(View view) {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the FacebookCallback registered in initViews would never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the app key, the Facebook id as "token" and login_type "facebook". Three outcomes:
     * status false shows the server message as a toast; status true with register_status true
     * stores the session and opens home; register_status false opens the input screen with the
     * profile data. A malformed reply shows the internal-error string.
     */
    private void _validateSocialMediaLogin(JSONObject object)
    {
        String userID = null;
        try
        {
            userID = object.getString("id");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        HashMap<String,String> datasetMap = new HashMap<>();
        datasetMap.put("appkey",preferenceManager.getAppKey(false));
        datasetMap.put("token",userID);
        datasetMap.put("login_type","facebook");
        showProgressD();
        new CustomVolleyRequest(context, "https://api.rideapp.example/android/Passenger/check_social_media_login", datasetMap).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) {
                    // The dialog is hidden before parsing because every branch below either leaves
                    // this screen or shows a toast.
                    hideProgressD();
                try
                {
                    if(response.getBoolean("status"))
                    {
                        JSONObject data = response.getJSONObject("data");
                        if(data.getBoolean("register_status"))
                        {
                            JSONObject userDetails = data.getJSONObject("user_details");
                            preferenceManager.setUserSession(userDetails);
                            // The token is read from the top level of the response, not from
                            // "data".
                            preferenceManager.setUserToken(response.getString("token"));
                            openHomePage();
                        }
                        else
                        {
                            // Passes the Graph profile object, not the server's reply, so the next
                            // screen gets the Facebook fields.
                            openOtpVerificationPage(object);
                        }
                    }
                    else
                    {
                        onVolleyError(response.getString("message"));
                    }
                }
                catch (JSONException e)
                {
                    onVolleyError(getString(R.string.internal_error_occurred));
                    e.printStackTrace();
                }
            }

            @Override
            public void onVolleyError(String errorMessage) {
                hideProgressD();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Fetches the FCM instance-id token first. If that succeeds, FCMTokenUpdate sends it and
     * HomeActivity opens from its completion listener. If it fails, the token is null and
     * HomeActivity opens at once. This screen is not finished here.
     */
    private void openHomePage()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId failed", task.getException());
                        }

                        // Get new Instance ID token
                        String token = task.isSuccessful() ? task.getResult().getToken() : null;

                        Constants.makeLog("fcm token received");

                        if(token!=null)
                        {
                            new FCMTokenUpdate(token, getApplicationContext(), new FCMTokenUpdateListener() {
                                @Override
                                public void onCompleteUpdate() {
                                    Intent intent = new Intent(context, HomeActivity.class);
                                    startActivity(intent);

                                }
                            });
                        }
                        else
                        {
                            Intent intent = new Intent(context, HomeActivity.class);
                            startActivity(intent);
                        }

                    }

                });
    }

    /**
     * Always sets is_fb_login, then copies each Graph field that is present. The picture URL is
     * read from picture.data.url. A JSONException stops the remaining extras from being added, but
     * the activity still starts. Because picture is read last, a malformed picture object only
     * drops profile_url.
     */
    private void openOtpVerificationPage(JSONObject data)
    {
        Intent intent = new Intent(getApplicationContext(),loginInputActivity.class);
        intent.putExtra("is_fb_login",true);
        try
        {
            if(data.has("id"))
            {
                intent.putExtra("token",data.getString("id"));
            }
            if(data.has("name"))
            {
                intent.putExtra("name",data.getString("name"));
            }
            if(data.has("gender"))
            {
                intent.putExtra("gender",data.getString("gender"));
            }
            if(data.has("email"))
            {
                intent.putExtra("email",data.getString("email"));
            }
            if(data.has("picture"))
            {
                intent.putExtra("profile_url",data.getJSONObject("picture").getJSONObject("data").getString("url"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        startActivity(intent);
    }



    @Override
    public void onBackPressed()
    {
        // Plays the shared-element transition in reverse before the default back handling.
        supportFinishAfterTransition();
        super.onBackPressed();
    }

    // Closes this screen once the login flow has finished elsewhere
    private BroadcastReceiver handlerLoginFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy()
    {
        // unregisterReceiver throws if the receiver is not registered. Catching it lets
        // super.onDestroy still run.
        try
        {
            this.unregisterReceiver(this.handlerLoginFinished);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Opens the input screen with no extras, so it is not marked as a Facebook login.
     */
    public void onClickGetStart(View view) {
        Intent intent = new Intent(getApplicationContext(),loginInputActivity.class);
        startActivity(intent);
    }

}
