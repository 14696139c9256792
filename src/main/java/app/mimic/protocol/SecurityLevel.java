/*
 * Four security levels whose declaration order fixes their ordinals: BASIC 0, MEDIUM 1, STRONG 2
 * and MAX 3.
 */
package app.mimic.protocol;

public enum SecurityLevel {
    BASIC,
    MEDIUM,
    STRONG,
    MAX;
}
