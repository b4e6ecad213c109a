/*
 * Gives typed getters and setters for each key of the private "jarvis" SharedPreferences file, and
 * each getter supplies that key's default. Every setter writes with apply, so a read right after a
 * write already sees the new value in memory while the disk write happens later. authToken picks
 * between the token stored by a successful login and the separately set access token, so callers
 * need not know which one is active.
 */
package com.garvadex.jarvis;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and session, kept in one SharedPreferences file.
 */
public class Prefs {
    /**
     * Package-private, so other classes in the package can read or edit the same preferences
     * directly.
     */
    final SharedPreferences sp;

    public Prefs(Context ctx) {
        // The application context is used, so a Prefs kept by an activity or service does not hold
        // that component. Instances made from different contexts share one file.
        sp = ctx.getApplicationContext().getSharedPreferences("jarvis", Context.MODE_PRIVATE);
    }

    private String str(String k) { return sp.getString(k, ""); }
    /**
     * A null value is stored as "", so string getters for keys written here never return null.
     */
    private void put(String k, String v) { sp.edit().putString(k, v == null ? "" : v).apply(); }
    private void put(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }

    // 中枢地址为空时启动会自动寻找
    public String baseUrl() { return str("baseUrl"); }
    public void setBaseUrl(String v) { put("baseUrl", v); }
    /**
     * Unlike most flags here, this defaults to true when the key was never written.
     */
    public boolean autoUrl() { return sp.getBoolean("autoUrl", true); }
    public void setAutoUrl(boolean v) { put("autoUrl", v); }

    /** 访问令牌（服务器 .env 的 AUTH_TOKEN）。 */
    public String token() { return str("token"); }
    public void setToken(String v) { put("token", v); }
    public String sessionToken() { return str("sessionToken"); }
    public void setSessionToken(String v) { put("sessionToken", v); }
    public String sessionUser() { return str("sessionUser"); }
    public void setSessionUser(String v) { put("sessionUser", v); }
    /** 调中枢时带的令牌：有账号会话用会话令牌，否则用访问令牌。 */
    public String authToken() {
        String s = sessionToken();
        // Example: a session token of "  " counts as empty and token() is returned; a token of
        // "abc" is returned as stored, untrimmed.
        return s.trim().isEmpty() ? token() : s;
    }

    public String accessKey() { return str("accessKey"); }
    public void setAccessKey(String v) { put("accessKey", v); }
    /**
     * Defaults to 0.6. The setter accepts any float without a range check.
     */
    public float sensitivity() { return sp.getFloat("sensitivity", 0.6f); }
    public void setSensitivity(float v) { sp.edit().putFloat("sensitivity", v).apply(); }
    public boolean serverTts() { return sp.getBoolean("serverTts", false); }
    public void setServerTts(boolean v) { put("serverTts", v); }
    public boolean serverStt() { return sp.getBoolean("serverStt", false); }
    public void setServerStt(boolean v) { put("serverStt", v); }
    public boolean dshMode() { return sp.getBoolean("dshMode", false); }
    public void setDshMode(boolean v) { put("dshMode", v); }
    public boolean autoStart() { return sp.getBoolean("autoStart", false); }
    public void setAutoStart(boolean v) { put("autoStart", v); }
    /**
     * Defaults to true, unlike the other feature flags.
     */
    public boolean multiTurn() { return sp.getBoolean("multiTurn", true); }
    public void setMultiTurn(boolean v) { put("multiTurn", v); }
    public boolean voskEnabled() { return sp.getBoolean("voskEnabled", false); }
    public void setVoskEnabled(boolean v) { put("voskEnabled", v); }

    public boolean a11yAllApps() { return sp.getBoolean("a11yAllApps", false); }
    public void setA11yAllApps(boolean v) { put("a11yAllApps", v); }
    /** 允许采集的 App 包名，逗号、空白或换行分隔。 */
    public String a11yWhitelist() { return str("a11yWhitelist"); }
    public void setA11yWhitelist(String v) { put("a11yWhitelist", v); }
    public boolean autoCapture() { return sp.getBoolean("autoCapture", false); }
    public void setAutoCapture(boolean v) { put("autoCapture", v); }
    public boolean patrolEnabled() { return sp.getBoolean("patrolEnabled", false); }
    public void setPatrolEnabled(boolean v) { put("patrolEnabled", v); }
    /** 每天巡检的钟点（0–23）。 */
    public int patrolHour() { return sp.getInt("patrolHour", 9); }
    /**
     * Stored as given, without clamping, so 25 would be saved and later read back as 25.
     */
    public void setPatrolHour(int v) { sp.edit().putInt("patrolHour", v).apply(); }

    /** -1 跟随系统，0 浅色，1 深色。 */
    public int themeMode() { return sp.getInt("themeMode", -1); }
    /**
     * Any int is accepted; the getter returns -1 until a value is set.
     */
    public void setThemeMode(int v) { sp.edit().putInt("themeMode", v).apply(); }
    public boolean screenAsked() { return sp.getBoolean("screenAsked", false); }
    public void setScreenAsked(boolean v) { put("screenAsked", v); }
}
