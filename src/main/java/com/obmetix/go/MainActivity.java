/*
 * Chooses the URL that WebViewActivity opens at launch. onCreate records the link that started the
 * activity, then requests a deferred app link. The handler uses the deferred link's target first,
 * then the launch link, and otherwise picks a URL by whether an id is stored. When a link is used,
 * its sub parameters are saved on the first run only, and this activity finishes once the web view
 * starts.
 */
package com.obmetix.go;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.applinks.AppLinkData;
import com.obmetix.go.activity.WebViewActivity;
import com.obmetix.go.common.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends MyActivity {

    /**
     * Consulted only when no deferred link with a target URI arrives.
     */
    private AppLinkData standartDeepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setStatusBarTransparent();
       setContentView(R.layout.main_activity);
       standartDeepLink = AppLinkData.createFromActivity(this);
       // The handler runs when the fetch completes, so main_activity stays shown until it starts
       // the next activity.
       AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), handler);
    }

    private AppLinkData.CompletionHandler handler = new AppLinkData.CompletionHandler() {
        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            System.out.println("----------------------AppLinkData--------------------");
            if (appLinkData != null) {
                Uri deepLink = appLinkData.getTargetUri();
                if (deepLink != null) {
                    List<Pair<String, String>> params = getParamsFromUri(deepLink);
                    goToWebViewActivity(Constants.TRACKER_URL, params);
                    return;
                }
            }
            if (standartDeepLink != null) {
                Uri deepLink = standartDeepLink.getTargetUri();
                if (deepLink != null) {
                    List<Pair<String, String>> params = getParamsFromUri(deepLink);
                    goToWebViewActivity(Constants.TRACKER_URL, params);
                    return;
                }
            }
            // Neither link had a target URI, so no parameters are stored on this path.
            goToWebView();
        }
    };

    private void goToWebView(){
        String id  = getId();
        System.out.println("MAIN ACtivity");
        // Only putParams stores an id, so a stored id means a link was handled on an earlier
        // launch, and the tracker URL is used again.
        if(id != null){
            goToWebViewActivity(Constants.TRACKER_URL);
        }else{
            goToWebViewActivity(Constants.DEFAULT_URL);
        }
    }

    private void goToWebViewActivity(String url){
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.KEY_EXTRA, url);
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the web view does
        // not return here.
        finish();
    }

    private void goToWebViewActivity(String url, List<Pair<String,String>> params) {
        putParams(params);
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.KEY_EXTRA, url);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void putParams(List<Pair<String,String>> params){
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        // The "id" key marks the first run: once it is set, later calls keep the old id and ignore
        // new parameters, even if a later link carries different values.
        boolean firstTime = preferences.getString("id", null) == null;
        if(firstTime){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("id", UUID.randomUUID().toString());
            if(params != null) {
                for (Pair<String, String> param : params) {
                    editor.putString(param.first, param.second);
                }
            }
            // commit writes synchronously, so the values are stored before the web view starts.
            editor.commit();
        }
    }

    private void setStatusBarTransparent(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // These flags let content draw under the status bar, which is then made transparent;
            // before Lollipop the window is left unchanged.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }


    private List<Pair<String, String>> getParamsFromUri(Uri deepLink){
        // Absent keys yield null and are skipped, so a link carrying only the first and third
        // parameters gives two pairs, in that order.
        String sub1 = deepLink.getQueryParameter(Constants.SUB_1_QUERY_PARAM);
        String sub2 = deepLink.getQueryParameter(Constants.SUB_2_QUERY_PARAM);
        String sub3 = deepLink.getQueryParameter(Constants.SUB_3_QUERY_PARAM);
        String sub4 = deepLink.getQueryParameter(Constants.SUB_4_QUERY_PARAM);
        List<Pair<String, String>> result = new ArrayList<>();
        System.out.println(sub1);
        System.out.println(sub2);
        System.out.println(sub3);
        System.out.println(sub4);
        if(sub1 != null){
            result.add(new Pair<>(Constants.SUB_1_QUERY_PARAM, sub1));
        }
        if(sub2 != null){
            result.add(new Pair<>(Constants.SUB_2_QUERY_PARAM, sub2));
        }
        if(sub3 != null){
            result.add(new Pair<>(Constants.SUB_3_QUERY_PARAM, sub3));
        }
        if(sub4 != null){
            result.add(new Pair<>(Constants.SUB_4_QUERY_PARAM, sub4));
        }
        return result;
    }
}
