// Stands in for com.google.firebase.auth.UserProfileChangeRequest (Firebase sign-in): the profile
// change that FirebaseUser.updateProfile applies.
package com.google.firebase.auth;

public class UserProfileChangeRequest {

    final String displayName;

    private UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    public static class Builder {

        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * An unset name can't be told apart from a null one in this stub, unlike Firebase.
         */
        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName);
        }
    }
}
