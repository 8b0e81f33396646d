/*
 * Keeps the first-run guide flag in the private "User" preferences: isShowGuide reads true until
 * setShowGuide stores a value, and apply() writes it in the background.
 */
package com.jalnolio.b;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolio.hive.util.App;

public class Config {

    /** What the user has already seen, kept across starts. */
    public static class User {

        private static SharedPreferences sp() {
            return App.getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
        }

        public static boolean isShowGuide() {
            return sp().getBoolean("SHOW_GUIDE", true);
        }

        public static void setShowGuide(boolean showGuide) {
            sp().edit().putBoolean("SHOW_GUIDE", showGuide).apply();
        }
    }
}
