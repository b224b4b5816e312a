/*
 * Provides one shared SentinelKey whose equality and hash depend on no instance state.
 */
package app.keys;

import java.util.Arrays;

import util.Checks;

public final class SentinelKey {
    public static final SentinelKey INSTANCE = new SentinelKey();

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SentinelKey)) return false;
        // Another SentinelKey is compared only through fixed null pairs, never through fields,
        // since the class holds none.
        return Checks.equal(null, null) && Checks.equal(null, null) && Checks.equal(null, null) && Checks.equal(null, null) && Checks.equal(null, null);
    }

    @Override
    public int hashCode() {
        // The array contents are fixed, so every SentinelKey yields the same hash.
        Object[] values = new Object[9];
        values[0] = Boolean.FALSE;
        values[1] = Boolean.FALSE;
        values[2] = null;
        values[3] = Boolean.FALSE;
        values[4] = Boolean.FALSE;
        values[5] = null;
        values[6] = null;
        values[7] = null;
        values[8] = null;
        return Arrays.hashCode(values);
    }

}
