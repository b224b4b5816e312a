/*
 * Static holder for the store and its fallback flag, plus a one-way migration. install reads every
 * entry of the plain file, copies the boolean and string values into the given preferences through
 * a single editor, and then empties the plain file. With nothing left over it returns before
 * opening an editor.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** The page's key-value store, opened once per process by MainActivity. */
public final class PrefsStore {
    public static SharedPreferences prefs;
    // True when the encrypted preferences could not be opened and the plain "2fa_store" file is used.
    public static boolean usingPlaintextFallback;

    /** Moves what an earlier plaintext fallback left in "2fa_store" into prefs, then empties that file. */
    public static void install(Context context, SharedPreferences prefs) {
        SharedPreferences plain = context.getSharedPreferences("2fa_store", Context.MODE_PRIVATE);
        Map<String, ?> leftovers = plain.getAll();
        // Nothing left behind: no disk writes at start-up.
        if (leftovers.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : leftovers.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        editor.commit();
        // Emptied after the copy's commit has returned, so the entries are written to prefs before
        // they leave this file.
        plain.edit().clear().commit();
    }
}
