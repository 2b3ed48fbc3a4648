package com.obmetix.go;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Not a test: starts the app under Robolectric at MainActivity, with the in-memory database holding
 * -Durl under ali_defaultURL, and prints what WebView2 loads. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.<String, Object>singletonMap(
                "ali_defaultURL", System.getProperty("url", "https://example.org/")));
        System.out.println("WebView2 loaded " + JobsTest.loaded(JobsTest.showWeb(JobsTest.startMain(null))));
    }
}
