/*
 * Shows a web page whose address is read from a Firebase Realtime Database child, chosen by a key
 * from saved state or the launching intent. onCreate subscribes to the database root; each change
 * reads that child, may append stored sub_id query parameters for the tracker key, installs a
 * WebViewClient and loads the address. The page address saved across recreation goes into
 * savedURL, which a later data change loads once in place of the database value. Cookie syncing
 * follows onResume and onPause, and onDestroy detaches the listener.
 */
package com.obmetix.go.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obmetix.go.MyActivity;
import com.obmetix.go.R;
import com.obmetix.go.common.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends MyActivity {
    private static final String URL_KEY = "url";
    private WebView mWebView;
    private DatabaseReference myRef;
    /**
     * A database value is applied only when this string does not already contain it, so a repeated
     * snapshot with the same value does not reload the page.
     */
    private String url = "https://developer.android.com";
    /**
     * Name of the database child to read; replaced by the KEY_EXTRA string when one is passed.
     */
    private String urlKey = Constants.DEFAULT_URL;
    /**
     * Address restored from saved state; the first qualifying data change uses it and then clears
     * it.
     */
    private String savedURL = null;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        String extra = null;
        // Saved state is checked before the intent, so a recreated activity keeps the key stored
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            extra = savedInstanceState.getString(Constants.KEY_EXTRA);

        } else if (getIntent() != null) {
            extra = getIntent().getStringExtra(Constants.KEY_EXTRA);
        }
        if (extra != null) {
            urlKey = extra;
        }

        setContentView(R.layout.web_view_activity);
        mWebView = findViewById(R.id.WebView2);
        mWebView.getSettings().setJavaScriptEnabled(true);
        myRef = FirebaseDatabase.getInstance().getReference();

        // Must run before getInstance is called in onPageFinished, onResume and onPause.
        CookieSyncManager.createInstance(getBaseContext());
        // The listener is called with the current data and again on each later change under the
        // root; the returned reference lets onDestroy remove it.
        listener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String value = dataSnapshot.child(urlKey).getValue(String.class);
                if (value != null && !url.contains(value)) {
                    // A restored address that differs from the current one wins over the database
                    // value, and is cleared so later changes use the database again.
                    if (!url.equals(savedURL) && savedURL != null) {
                        url = savedURL;
                        savedURL = null;
                    } else {
                        url = value;
                    }

                    List<Pair<String, String>> queryParams = getQueryParams();

                    // Append the stored sub_id parameters to the tracker URL
                    if (Constants.TRACKER_URL.equals(urlKey) && !queryParams.isEmpty()) {
                        if (!url.contains("?"))
                            url += "?";
                        for (Pair<String, String> param :
                                queryParams) {
                            // A pair already present is skipped, so a restored or re-read address
                            // does not get it twice; "&" is added only when no separator ends the
                            // URL.
                            if (!url.contains(param.first + "=" + Uri.encode(param.second))) {
                                if (!url.endsWith("?") && !url.endsWith("&"))
                                    url += "&";
                                url += param.first + "=" + Uri.encode(param.second);
                            }
                        }
                    }
                    System.out.println(url);

                    // A new client is installed before every load.
                    mWebView.setWebViewClient(new WebViewClient() {

                        public void onPageFinished(WebView view, String url) {

                            // Writes cookies set by the page to storage, then makes the WebView
                            // visible.
                            CookieSyncManager.getInstance().sync();
                            findViewById(R.id.WebView2).setVisibility(View.VISIBLE);


                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false lets the WebView load http and https links itself;
                            // other schemes are handed to an external app.
                            if (URLUtil.isNetworkUrl(url)) {
                                return false;
                            }

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            // With component and selector cleared, the intent resolves only by
                            // action, category and data.
                            i.setComponent(null);
                            i.setSelector(null);
                            try {
                                view.getContext().startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // No app handles this scheme: stay on the page.
                            }
                            // Returns true even when no app handled the link, so the WebView never
                            // tries to load a non-network scheme.
                            return true;
                        }

                    });
                    mWebView.loadUrl(url);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        String id = getId();
        if (id != null) {
            // Stores device name, model and network operator code under users/<id>; skipped when
            // getId returns null.
            Map<String, Object> map = Collections.singletonMap(id,
                    Build.DEVICE + " " + Build.MODEL + " " + tMgr.getNetworkOperator());
            myRef.child(Constants.USERS_KEY).updateChildren(map);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads urlKey back ahead of the intent; the current page address goes to
        // onRestoreInstanceState under URL_KEY.
        outState.putString(Constants.KEY_EXTRA, urlKey);
        outState.putString(URL_KEY, mWebView.getUrl());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String curUrl = savedInstanceState.getString(URL_KEY);
            // Only a non-null address replaces savedURL.
            if (curUrl != null) {
                savedURL = curUrl;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myRef.removeEventListener(listener);
    }

    /**
     * Reads up to four sub_id values from the private preferences file, keeping order 1 to 4 and
     * skipping any not stored; the list is empty when none exist.
     */
    private List<Pair<String, String>> getQueryParams() {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.APP_PREFERENCES, MODE_PRIVATE);
        List<Pair<String, String>> listQueryParams = new ArrayList<>();

        String queryParam1 = sharedPreferences.getString(Constants.SUB_1_QUERY_PARAM, null);
        String queryParam2 = sharedPreferences.getString(Constants.SUB_2_QUERY_PARAM, null);
        String queryParam3 = sharedPreferences.getString(Constants.SUB_3_QUERY_PARAM, null);
        String queryParam4 = sharedPreferences.getString(Constants.SUB_4_QUERY_PARAM, null);

        if (queryParam1 != null) {
            listQueryParams.add(new Pair<>(Constants.SUB_1_QUERY_PARAM, queryParam1));
        }

        if (queryParam2 != null) {
            listQueryParams.add(new Pair<>(Constants.SUB_2_QUERY_PARAM, queryParam2));
        }

        if (queryParam3 != null) {
            listQueryParams.add(new Pair<>(Constants.SUB_3_QUERY_PARAM, queryParam3));
        }

        if (queryParam4 != null) {
            listQueryParams.add(new Pair<>(Constants.SUB_4_QUERY_PARAM, queryParam4));
        }

        return listQueryParams;
    }

    /**
     * Reports whether the package manager finds a package with this name, returning false on
     * NameNotFoundException.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
