// Stand-in for Facebook's deferred app link lookup (com.facebook.applinks.AppLinkData). With no
// attribution server here it answers that no deferred link waits, unless a test's own call to
// setDeferredTargetUri has handed it one; a link is answered once.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private static Uri sDeferredTargetUri = null;

	private final Uri targetUri;

	private AppLinkData(Uri targetUri) {
		this.targetUri = targetUri;
	}

	public static void setDeferredTargetUri(Uri uri) {
		sDeferredTargetUri = uri;
	}

	public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
		Uri uri = sDeferredTargetUri;
		sDeferredTargetUri = null;
		// Answers at once on this thread; the SDK answers later.
		completionHandler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
	}

	public Uri getTargetUri() {
		return targetUri;
	}
}
