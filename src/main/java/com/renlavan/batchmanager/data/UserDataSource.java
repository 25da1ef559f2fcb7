package com.renlavan.batchmanager.data;

import android.location.Location;

import com.renlavan.batchmanager.data.models.User;

/**
 * Sign-in and user records. Written in Java so that callers may take the user of
 * {@link UserCallBack#onSuccess} as nullable or not.
 */
public interface UserDataSource {

    void login(String email, String password, UserCallBack callBack);

    void register(User user, UserCallBack callBack);

    void logOut(UserCallBack callBack);

    void resetPassword(String email, PasswordCallBack callBack);

    void getUserById(String id, UserCallBack callBack);

    void getUserByEmail(String email, UserCallBack callBack);

    void updateUser(User user, UserCallBack callBack);

    void deleteAccount(User user, UserCallBack callBack);

    void setLocation(String uid, Location location);

    interface UserCallBack {
        void onSuccess(User user);

        void onError(String message);
    }

    interface PasswordCallBack {
        void onSuccess(String message);

        void onError(String message);
    }
}
