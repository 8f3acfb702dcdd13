// Stand-in for Firebase Auth (com.google.firebase.auth): signs in, per app process, the user that a Google or
// Facebook credential names; works without any Context, and tells auth-state listeners on the main thread.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static Object app;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        Object current = ActivityThread.currentApplication();
        if (instance == null || current != app) {
            instance = new FirebaseAuth();
            app = current;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The same credential always gives the same user; a credential without a token fails. */
    public Task<Void> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty())
            return Tasks.forException(new IllegalArgumentException("The credential carries no token"));
        change(credential.toUser());
        return Tasks.forResult(null);
    }

    public void signOut() {
        change(null);
    }

    /** The listener is told the current state once now, then of every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void change(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) tell(listener);
    }

    private void tell(AuthStateListener listener) {
        main.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
