// Stands in for com.google.firebase.auth.FirebaseUser (Firebase sign-in): an account of the in-memory
// sign-in stand-in (FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    String email;
    private String displayName;
    final String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> updateEmail(String email) {
        return FirebaseAuth.getInstance().changeEmail(this, email);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request built without setDisplayName clears the name in this stub, unlike Firebase,
        // where it leaves the name unchanged.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        return FirebaseAuth.getInstance().remove(this);
    }
}
