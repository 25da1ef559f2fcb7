package com.renlavan.batchmanager.data.models;

import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user account. Written in Java so that the id may be passed and read as nullable or not.
 */
public class User {

    private String id;
    private String name = "";
    private String email = "";
    private String password = "";
    private String phone = "";

    public User() {
    }

    public User(String id, String name, String email, String password, String phone) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.password = password;
        this.phone = phone;
    }

    /**
     * Reads a user from the server's JSON object: id, username, email and, if present, phone.
     */
    public User(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.id = object.getString("id");
        this.name = object.optString("username");
        this.email = object.optString("email");
        this.phone = object.optString("phone");
    }

    /**
     * The signed-in account; id falls back to the account's uid when null.
     */
    public User(FirebaseUser firebaseUser, String id) {
        this.id = id != null ? id : firebaseUser.getUid();
        this.name = firebaseUser.getDisplayName();
        this.email = firebaseUser.getEmail();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
