/*
 * Lookup table that turns a SecurityLevel ordinal into a switch case number from 1 to 4; for
 * example, table[STRONG.ordinal()] is 3, and an unfilled slot stays 0.
 */
package app.mimic.protocol;

/** Switch table mapping [SecurityLevel] ordinals to case numbers. */
public abstract class SecurityLevelOrdinals {
    public static final int[] $SwitchMap$app$mimic$protocol$SecurityLevel;

    static {
        // Each assignment sits in its own try block, so a constant missing at runtime
        // (NoSuchFieldError) leaves only its slot at 0 instead of failing class initialization.
        int[] table = new int[SecurityLevel.values().length];
        try {
            table[SecurityLevel.BASIC.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            table[SecurityLevel.MEDIUM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            table[SecurityLevel.STRONG.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            table[SecurityLevel.MAX.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$mimic$protocol$SecurityLevel = table;
    }
}
