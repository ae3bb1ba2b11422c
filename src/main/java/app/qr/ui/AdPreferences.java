/*
 * Wraps one private SharedPreferences file with typed getters and setters for an ad-click counter
 * and its date, a limit flag and value, sound and vibration flags, and a saved-image count. The
 * constructor fixes every key and creates a single Editor that all setters share. Each setter puts
 * one value and calls commit(), which writes synchronously before returning. Getters read straight
 * from the file's SharedPreferences and fall back to a default when a key is absent.
 */
package app.qr.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class AdPreferences {
    public final Context context;
    public final SharedPreferences.Editor editor;
    public final String prefsName;
    public final SharedPreferences prefs;
    public final String boolLimitKey;
    public final String clickKey;
    public final String dateKey;
    public final String limitKey;
    public final String saveCountKey;
    public final String soundKey;
    public final String vibrateKey;

    public AdPreferences(Context context) {
        this.context = context;
        this.prefsName = "Sesi";
        this.clickKey = "klik_iklan";
        this.dateKey = "tanggal_iklan";
        this.limitKey = "limit";
        this.boolLimitKey = "bollimit";
        this.soundKey = "sound";
        this.vibrateKey = "vibrate";
        this.saveCountKey = "jmlsaveimageqr";

        SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.prefs = pref;
        // Every setter reuses this editor, and each put is committed at once, so no edit stays
        // pending between calls.
        SharedPreferences.Editor edit = this.prefs.edit();
        this.editor = edit;
    }

    public final String getLimit() {
        // The limit is kept as a String, and "1500" is returned until one is saved.
        return this.prefs.getString(this.limitKey, "1500");
    }

    public final void setLimitEnabled(boolean enabled) {
        this.editor.putBoolean(this.boolLimitKey, enabled);
        this.editor.commit();
    }

    public final void setSaveImageCount(int count) {
        this.editor.putInt(this.saveCountKey, count);
        this.editor.commit();
    }

    public final void setDate(String date) {
        this.editor.putString(this.dateKey, date);
        this.editor.commit();
    }

    public final boolean isLimitEnabled() {
        // Defaults to true, so the limit reads as on until false is committed.
        return this.prefs.getBoolean(this.boolLimitKey, true);
    }

    public final void setClickCount(int count) {
        this.editor.putInt(this.clickKey, count);
        this.editor.commit();
    }

    public final boolean isVibrateEnabled() {
        return this.prefs.getBoolean(this.vibrateKey, true);
    }

    public final int getClickCount() {
        return this.prefs.getInt(this.clickKey, 0);
    }

    public final boolean isSoundEnabled() {
        return this.prefs.getBoolean(this.soundKey, true);
    }

    public final String getDate() {
        return this.prefs.getString(this.dateKey, "");
    }
}
