// Stand-in for EasyPrefs (com.pixplicity.easyprefs.library.Prefs), which no registry here serves:
// static reads and writes over one SharedPreferences, set up once by Prefs.Builder in App.onCreate.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private static SharedPreferences prefs;

    private Prefs() {
    }

    private static SharedPreferences get() {
        if (prefs == null) {
            throw new IllegalStateException("Prefs has not been built: call Prefs.Builder().build() first");
        }
        return prefs;
    }

    public static SharedPreferences.Editor edit() {
        return get().edit();
    }

    public static void clear() {
        get().edit().clear().apply();
    }

    public static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return get().getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String name;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        /** Makes the chosen SharedPreferences the one every static Prefs call uses. */
        public void build() {
            if (context == null) {
                throw new IllegalStateException("Prefs.Builder needs a context");
            }
            // A set default and a missing name both give the package name plus _preferences here;
            // EasyPrefs falls back to the bare package name when no name is set and adds that
            // suffix to any name when the default is chosen.
            String file = useDefault || name == null ? context.getPackageName() + "_preferences" : name;
            prefs = context.getSharedPreferences(file, mode);
        }
    }
}
