// Stands in for com.google.firebase.auth.FirebaseAuth (Firebase sign-in, not served by any registry
// here, and its server can't be had): a plain sign-in service whose accounts live in memory for the
// life of the app process. Its tasks complete at once and call back on the main looper.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** Accounts by e-mail address, compared without case. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Registers the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = key(email);
        if (key.isEmpty()) {
            return Tasks.forException(new Exception("An e-mail address is needed"));
        }
        if (accounts.containsKey(key)) {
            return Tasks.forException(new Exception("An account for " + email + " exists already"));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new Exception("The password needs at least 6 characters"));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email.trim(), password);
        accounts.put(key, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            return Tasks.forException(new Exception("There is no account for " + email));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new Exception("The password is not right"));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** Nothing is mailed; the task fails for an address that has no account. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(key(email))) {
            return Tasks.forException(new Exception("There is no account for " + email));
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Removes the account; it is signed out if it was signed in. */
    synchronized Task<Void> remove(FirebaseUser user) {
        accounts.remove(key(user.email));
        if (currentUser == user) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> changeEmail(FirebaseUser user, String email) {
        String key = key(email);
        if (key.isEmpty()) {
            return Tasks.forException(new Exception("An e-mail address is needed"));
        }
        FirebaseUser holder = accounts.get(key);
        if (holder != null && holder != user) {
            return Tasks.forException(new Exception("An account for " + email + " exists already"));
        }
        accounts.remove(key(user.getEmail()));
        user.email = email.trim();
        accounts.put(key, user);
        return Tasks.forResult(null);
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }
}
