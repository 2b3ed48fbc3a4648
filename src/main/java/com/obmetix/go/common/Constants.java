/*
 * Holds string keys shared across the app: preference file and entry names, the intent and
 * saved-state extra name, Firebase child names and query parameter names.
 */
package com.obmetix.go.common;

public final class Constants {

    public static final String COOKIE_KEY = "cookie";
    public static final String DEFERED_LINK_KEY = "af_dp";
    public static final String ID_KEY = "id";
    public static final String IS_FIRST_LAUNCH_KEY = "is_first_launch";
    public static final String APP_PREFERENCES = "settings";
    /**
     * Names both the intent extra and the saved-state entry carrying the Firebase child key.
     */
    public static String KEY_EXTRA = "firebaseKey";
    public static String FACEBOOK_QUERY_PARAM = "url";
    public static String APPSFLYER_KEY_LINK = "link";
    public static String FACEBOOK_KEY_LINK = "link";
    /**
     * Each sub_id name is both a preference key and the query parameter name appended to the
     * tracker URL.
     */
    public static String SUB_1_QUERY_PARAM = "sub_id_1";
    public static String SUB_2_QUERY_PARAM = "sub_id_2";
    public static String SUB_3_QUERY_PARAM = "sub_id_3";
    public static String SUB_4_QUERY_PARAM = "sub_id_4";
    /**
     * Firebase child names rather than addresses; DEFAULT_URL is read when no key is passed.
     */
    public static String TRACKER_URL = "ali_trackerURL";
    public static String DEFAULT_URL = "ali_defaultURL";

    public static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static final String USERS_KEY = "users";
}
