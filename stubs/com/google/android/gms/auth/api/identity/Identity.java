// Stand-in for Google Identity's entry point: gives the One Tap SignInClient (see SignInClient for the extras).
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
