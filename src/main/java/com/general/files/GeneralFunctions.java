/*
 * Wraps one Context with small helpers: preference lookups with fallbacks, a one-button alert
 * dialog, and an app restart from the launcher entry. Every method reads the same mContext, so the
 * context passed in decides which preferences are read and where dialogs and activities start.
 */
package com.general.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class GeneralFunctions {

    /**
     * Set once by the constructor and used by every method; dialogs need a context that can show a
     * window, such as an Activity.
     */
    Context mContext;

    public GeneralFunctions(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns the stored value for the key, or "" when none is stored.
     */
    public String retrieveValue(String key) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
    }

    /**
     * Returns the stored label for the key, or the given text when none is stored.
     */
    public String retrieveLangLBl(String orgValue, String key) {
        String value = retrieveValue(key);
        // A key stored with an empty value also falls back to orgValue, because absent and empty
        // both come back as "".
        return value.isEmpty() ? orgValue : value;
    }

    public void showGeneralMessage(String title, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Starts the app again from its launcher entry on a cleared task.
     */
    public void restartApp() {
        // Relies on the package having a launcher entry.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // CLEAR_TASK takes effect only together with NEW_TASK; with both flags, the relaunched
        // entry replaces every activity in the existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }
}
