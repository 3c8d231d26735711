package cloud.ixmerio.sdk

import android.content.Intent

/**
 * Both overloads default to doing nothing, so a subclass overrides only the form it handles.
 */
abstract class OnShareListener {
    /**
     * Called when the user triggers a share action with a URL.
     * @param url The URL to share.
     */
    open fun onShare(url: String) {}

    /**
     * Called when the user triggers a share action with an Intent.
     * @param intent The Intent for the share action.
     */
    open fun onShare(intent: Intent) {}
}
