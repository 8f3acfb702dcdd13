// Stand-in for Firebase Auth's AuthCredential: a provider's token. A token shaped as a JWT (as Google ID tokens
// are) gives its "sub", "name" and "email" claims; any other token is the user's identity as it stands.
package com.google.firebase.auth;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    FirebaseUser toUser() {
        String subject = token, name = null, email = null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                subject = claims.optString("sub", token);
                name = claims.optString("name", null);
                email = claims.optString("email", null);
            } catch (Exception e) {
                // not a JWT after all: the whole token identifies the user
            }
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((provider + ":" + subject).getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) uid.append(String.format("%02x", hash[i]));
            return new FirebaseUser(uid.toString(), name, email);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
