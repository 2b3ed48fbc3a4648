package com.facebook.applinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for Facebook's AppLinkData, an ad-attribution SDK bound to its maker's server, which is
 * not asked here: the launch link comes from the activity's intent, and a deferred link is pending
 * only when a test has set one.
 */
public class AppLinkData {
    private static Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /** The link that launched the activity, null when its intent has no data. */
    public static AppLinkData createFromActivity(Activity activity) {
        Uri data = activity.getIntent().getData();
        return data == null ? null : new AppLinkData(data);
    }

    /** Hands the handler the pending deferred link, once, or null when none is pending. */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Uri target = deferredTargetUri;
        deferredTargetUri = null;
        handler.onDeferredAppLinkDataFetched(target == null ? null : new AppLinkData(target));
    }

    /** For tests only: the deferred link that the next fetch hands on. */
    public static void setDeferredTargetUri(Uri uri) {
        deferredTargetUri = uri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
