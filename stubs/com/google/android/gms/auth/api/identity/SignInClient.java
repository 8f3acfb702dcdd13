// Stand-in for Google One Tap sign-in (com.google.android.gms.auth.api.identity). beginSignIn's PendingIntent
// opens the sign-in screen: an Intent with action ACTION_SIGN_IN and String extra EXTRA_SERVER_CLIENT_ID.
// Whoever answers it (a test, or a screen) returns a result Intent with the Google ID token as String extra
// EXTRA_ID_TOKEN ("id_token"); a result without it is a closed dialog (ApiException, CommonStatusCodes.CANCELED).
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.identity.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_ID_TOKEN = "id_token";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        Intent intent = new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, request.googleIdTokenRequestOptions.serverClientId);
        return Tasks.forResult(new BeginSignInResult(PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        return new SignInCredential(idToken);
    }
}
