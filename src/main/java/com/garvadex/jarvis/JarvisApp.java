package com.garvadex.jarvis;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the saved theme and loads the current chat session when the app starts.
 */
public class JarvisApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Prefs prefs = new Prefs(this);
        applyTheme(prefs.themeMode());
        ChatStore.init(prefs);
        JarvisService.setHistory(ChatStore.lines(prefs, ChatStore.currentId(prefs)));
    }

    public static String themeName(int mode) {
        return mode == 0 ? "浅色" : mode == 1 ? "深色" : "跟随系统";
    }

    public static void applyTheme(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode == 0 ? AppCompatDelegate.MODE_NIGHT_NO
                : mode == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
