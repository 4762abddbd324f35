/*
 * Stand-in for Chrome's custom-tabs service, which is not installed here: the payment screens bind
 * to the "com.android.chrome" custom-tabs service, so under Robolectric this service answers that
 * binding and their code runs on to the page they open. It accepts warm-up, sessions and URL hints
 * and declines the optional features (post messages, visual updates, origin relationships).
 */
package stubs;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;

import java.util.List;

public class ChromeCustomTabsService extends CustomTabsService {

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras,
                                   List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        // No extra commands are known to this service.
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation,
                                           Uri origin, Bundle extras) {
        // No relationship between an app and an origin can be verified here.
        return false;
    }
}
