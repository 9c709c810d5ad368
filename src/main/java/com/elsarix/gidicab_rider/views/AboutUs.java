/*
 * Shows an about page loaded from the server and lets the rider dial the support number that the
 * same response supplies. onCreate sets up the toolbar and views, wires the call button, then
 * calls _getAboutUs. That request posts the app key and user id and, on success, renders the
 * returned HTML into contentTV and stores supportNumber. The call button depends on that shared
 * field: until a successful response sets it, a tap shows a retry toast instead of dialing. A
 * false status, a parse error and a network failure all end in the same no-connection dialog.
 */
package com.elsarix.gidicab_rider.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.interfaces.CustomVolleyListener;
import com.elsarix.gidicab_rider.other.CustomAlertDialog;
import com.elsarix.gidicab_rider.other.CustomVolleyRequest;
import com.elsarix.gidicab_rider.other.Utilities;
import com.elsarix.gidicab_rider.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUs extends CoreActivity
{
    private TextView contentTV;
    /**
     * Stays null until a response with a "contact" value arrives; the call button checks it to
     * choose between dialing and a toast.
     */
    private String supportNumber;

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.about));
        Utilities.setCustomTitleFont(this, toolbar);

        contentTV = findViewById(R.id.contentTV);
        Button callBtn = findViewById(R.id.aboutBtnCall);
        callBtn.setTypeface(MyApplication.openSansLight);
        contentTV.setTypeface(MyApplication.openSansRegular);
        callBtn.setTypeface(MyApplication.openSansLight);

        callBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                if ( supportNumber != null )
                {
                    // Builds a tel: URI from the stored number, with trim removing only outer
                    // whitespace, so " 0123 " becomes "tel:0123". ACTION_DIAL opens the dialer
                    // with the number filled in rather than placing the call.
                    String phoneNo = "tel:"+supportNumber.trim();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(phoneNo));
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(AboutUs.this, "Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Runs after the click listener is wired, so a tap before the response arrives reaches the
        // toast branch instead of failing.
        _getAboutUs();
    }


    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Makes the toolbar's up arrow behave like the back key.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void _getAboutUs()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("userid", preferenceManager.getUserId());

        // The progress dialog stays up until one of the two callbacks below hides it.
        showProgressD();
        CustomVolleyRequest request = new CustomVolleyRequest(context, "https://api.rideservice.example/android/Passenger/aboutus", params);
        request.POST(new CustomVolleyListener()
        {
            @Override
            public void onCompleteExecution ( JSONObject response )
            {
                hideProgressD();
                try
                {
                    // A missing "status" key makes getBoolean throw, which the catch below routes
                    // to the same error dialog as a false status.
                    boolean status = response.getBoolean("status");
                    if ( status )
                    {
                        JSONObject jsonObject = response.getJSONObject("data");
                        String content = jsonObject.getString("content");

                        // Parsed after "content", so if "contact" is missing, getString throws and
                        // supportNumber keeps its earlier value, null on first load.
                        supportNumber = jsonObject.getString("contact");

                        // Wraps the server text in a justified paragraph before it is parsed as
                        // HTML.
                        content = "<html><body  style=\"background:#00000000\"><p align=\"justify\">" + content + "</p> </body></html>";

                        // Html.fromHtml(String) is deprecated from API 24, where the two-argument
                        // form with FROM_HTML_MODE_LEGACY gives the same legacy parsing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            contentTV.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
                        }
                        else
                        {
                            contentTV.setText(Html.fromHtml(content));
                        }
                    }
                    else
                    {
                        // Reuses the listener's own error handler, so a false status shows the
                        // same dialog as a network failure.
                        onVolleyError("");
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                    onVolleyError("");
                }
            }

            @Override
            public void onVolleyError ( String message )
            {
                hideProgressD();
                CustomAlertDialog alertDialog = new CustomAlertDialog(AboutUs.this);
                // The message argument is not used; every failure shows the no-connection text.
                alertDialog.setMessage(getString(R.string.no_internet_connection));
                alertDialog.setOkButton("Ok", null);
                alertDialog.show();
            }
        });
    }
}
