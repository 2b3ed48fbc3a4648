/*
 * Base activity that lets subclasses read the id kept under "id" in the private "settings"
 * preferences, or null if none is stored.
 */
package com.obmetix.go;

import android.app.Activity;
import android.content.SharedPreferences;

public abstract class MyActivity extends Activity{


    protected String getId() {
        SharedPreferences preferences = getSharedPreferences(
                "settings", MODE_PRIVATE);
        return preferences.getString("id", null);
    }
}
