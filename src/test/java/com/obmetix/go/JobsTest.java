/*
 * Checks under Robolectric how the app starts and what it loads. MainActivity reads a launch or
 * deferred link, stores an id and the link's sub_id parameters in the "settings" preferences, and
 * starts WebViewActivity with a firebaseKey extra that names the database value to load. The web
 * screen then loads that value and follows the in-memory stub database, whose callbacks run only
 * when the main looper is idled. The helpers startMain, showWeb and loaded chain together, and
 * Start calls them too.
 */
package com.obmetix.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.applinks.AppLinkData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obmetix.go.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The app's jobs, each run from the screen that the app itself starts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String DEFAULT = "https://default.test/";
    private static final String TRACKER = "https://tracker.test/";

    /**
     * Root of the stub's single process-wide tree, which the app's own code also reads and writes.
     */
    private final DatabaseReference database = FirebaseDatabase.getInstance().getReference();
    private SharedPreferences settings;

    /**
     * The stub database can keep writes from an earlier test, so every test first restores both
     * addresses and drops any registered users.
     */
    @Before
    public void seedDatabase() {
        Map<String, Object> values = new HashMap<>();
        values.put("ali_defaultURL", DEFAULT);
        values.put("ali_trackerURL", TRACKER);
        // A null value makes the stub remove the node, so no user entries carry over.
        values.put("users", null);
        database.updateChildren(values);
        // The preferences file where MainActivity stores its id and sub ids.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity from the launch link, checks that it finished, returns the intent it started. */
    static Intent startMain(String link) {
        // With no link the intent has no data, so the AppLinkData stub reports no launch link.
        Intent launch = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(Color.TRANSPARENT, main.getWindow().getStatusBarColor());
        // MainActivity finishes itself after it hands off to the web screen.
        assertTrue(main.isFinishing());
        // Pops the intent MainActivity started; null if it started none.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Shows the web screen for the intent and lets the database answer. */
    static ActivityController<WebViewActivity> showWeb(Intent intent) {
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // The stub posts listener calls to the main looper; without this idle the screen would not
        // have loaded any address yet.
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    static String loaded(ActivityController<WebViewActivity> web) {
        return shadowOf((WebView) web.get().findViewById(R.id.WebView2)).getLastLoadedUrl();
    }

    private Object valueAt(String path) {
        // One-element array so that the anonymous listener can hand its result out.
        final Object[] value = new Object[1];
        database.child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The first callback runs only here, so the value is read after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    private void put(String key, Object value) {
        database.updateChildren(Collections.singletonMap(key, value));
        // Delivers the change to every listener on the key, such as an open web screen, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartWithoutLinkOpensDefaultPage() {
        Intent started = startMain(null);
        assertEquals("ali_defaultURL", started.getStringExtra("firebaseKey"));
        // Without a link nothing is stored, not even an id.
        assertTrue(settings.getAll().isEmpty());
        assertEquals(DEFAULT, loaded(showWeb(started)));
    }

    @Test
    public void deepLinkStoresSubIdsAndOpensTrackerPageWithThem() {
        Intent started = startMain("obmetix://open?sub_id_1=a&sub_id_3=c");
        assertEquals("ali_trackerURL", started.getStringExtra("firebaseKey"));
        assertNotNull(settings.getString("id", null));
        assertEquals("a", settings.getString("sub_id_1", null));
        assertEquals("c", settings.getString("sub_id_3", null));
        // Three entries: the generated id plus the two sub ids in the link.
        assertEquals(3, settings.getAll().size());
        assertEquals(TRACKER + "?sub_id_1=a&sub_id_3=c", loaded(showWeb(started)));
    }

    @Test
    public void deferredLinkWinsOverLaunchLink() {
        // The stub hands this link to the next fetch only, then clears it.
        AppLinkData.setDeferredTargetUri(Uri.parse("obmetix://deferred?sub_id_2=b"));
        Intent started = startMain("obmetix://open?sub_id_1=a");
        assertEquals("ali_trackerURL", started.getStringExtra("firebaseKey"));
        assertEquals("b", settings.getString("sub_id_2", null));
        assertFalse(settings.contains("sub_id_1"));
        assertEquals(TRACKER + "?sub_id_2=b", loaded(showWeb(started)));
    }

    @Test
    public void returningUserKeepsFirstSubIds() {
        startMain("obmetix://open?sub_id_1=a");
        String id = settings.getString("id", null);
        // A second link must not replace what the first run stored.
        startMain("obmetix://open?sub_id_1=b&sub_id_4=d");
        // With no link the tracker page is still chosen, because sub ids are already stored.
        Intent started = startMain(null);
        assertEquals("ali_trackerURL", started.getStringExtra("firebaseKey"));
        assertEquals(id, settings.getString("id", null));
        assertEquals("a", settings.getString("sub_id_1", null));
        assertFalse(settings.contains("sub_id_4"));
        assertEquals(TRACKER + "?sub_id_1=a", loaded(showWeb(started)));
    }

    @Test
    public void webPageFollowsDatabaseAndHandsOtherSchemesOn() {
        // An intent without firebaseKey gives the default page.
        ActivityController<WebViewActivity> web = showWeb(new Intent());
        WebView webView = web.get().findViewById(R.id.WebView2);
        WebViewClient client = webView.getWebViewClient();
        // The page stays hidden until its first load finishes.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onPageFinished(webView, DEFAULT);
        assertEquals(View.VISIBLE, webView.getVisibility());

        webView.loadUrl("https://elsewhere.test/");
        // A change to the tracker address does not touch a default-page screen.
        put("ali_trackerURL", "https://tracker2.test/");
        assertEquals("https://elsewhere.test/", loaded(web));
        // A change to the page's own key reloads it, even after the user has navigated away.
        put("ali_defaultURL", "https://default2.test/");
        assertEquals("https://default2.test/", loaded(web));

        // An http(s) address stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://default2.test/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent handedOn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("market://details?id=x", handedOn.getDataString());
        assertTrue(handedOn.hasCategory(Intent.CATEGORY_BROWSABLE));
        // From here on, starting an intent that no activity resolves throws; the client must still
        // return true for such a scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothing-handles-this://x"));
    }

    @Test
    public void registersDeviceUnderStoredIdOnly() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The operator code becomes the last word of the registered value.
        shadowOf(telephony).setNetworkOperator("25001");
        showWeb(new Intent());
        // Without a stored id nothing is written under users.
        assertNull(valueAt("users"));
        settings.edit().putString("id", "u1").commit();
        showWeb(new Intent());
        // The value is the device, the model and the operator code, separated by spaces.
        assertEquals(Build.DEVICE + " " + Build.MODEL + " 25001", valueAt("users/u1"));
    }

    @Test
    public void recreatedScreenLoadsTheAddressTheUserWasOn() {
        ActivityController<WebViewActivity> web = showWeb(new Intent());
        WebView before = web.get().findViewById(R.id.WebView2);
        before.loadUrl("https://elsewhere.test/");
        // The new screen must reopen the address the user was on, not the database value.
        web.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://elsewhere.test/", loaded(web));
        put("ali_defaultURL", "https://default2.test/");
        put("ali_defaultURL", "https://default3.test/");
        // Each put is delivered on its own, and the screen ends on the last one.
        assertEquals("https://default3.test/", loaded(web));
        // The WebView of the destroyed screen no longer follows the database.
        assertEquals("https://elsewhere.test/", shadowOf(before).getLastLoadedUrl());
    }

    @Test
    public void recreatedTrackerPageKeepsItsSubIds() {
        settings.edit().putString("sub_id_1", "a").putString("sub_id_2", "b").commit();
        ActivityController<WebViewActivity> web = showWeb(new Intent().putExtra("firebaseKey", "ali_trackerURL"));
        // Stored sub ids are appended as a query, in key order.
        assertEquals(TRACKER + "?sub_id_1=a&sub_id_2=b", loaded(web));
        web.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TRACKER + "?sub_id_1=a&sub_id_2=b", loaded(web));
        put("ali_trackerURL", "https://tracker2.test/?c=5");
        // The base already has a query (?c=5), so the sub ids are joined with & after it.
        assertEquals("https://tracker2.test/?c=5&sub_id_1=a&sub_id_2=b", loaded(web));
        put("ali_trackerURL", "https://tracker2.test/?sub_id_2=b");
        // sub_id_2=b is already in the base, so only sub_id_1=a is added, with no duplicate.
        assertEquals("https://tracker2.test/?sub_id_2=b&sub_id_1=a", loaded(web));
    }
}
