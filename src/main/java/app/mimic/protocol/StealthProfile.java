/*
 * Immutable value holding six integer traffic-shaping settings. The constructor stores them as
 * given, with no range checks, and equality, hashing and the string form all cover every field.
 */
package app.mimic.protocol;

/** Traffic-shaping parameters: jitter, fragmentation and padding limits. */
public final class StealthProfile {
    public final int jitterFirstFrames;
    public final int jitterMinMs;
    public final int jitterMaxMs;
    public final int fragmentMaxBytes;
    public final int paddingMaxBytes;
    public final int level;

    public StealthProfile(int jitterFirstFrames, int jitterMinMs, int jitterMaxMs, int fragmentMaxBytes, int paddingMaxBytes, int level) {
        this.jitterFirstFrames = jitterFirstFrames;
        this.jitterMinMs = jitterMinMs;
        this.jitterMaxMs = jitterMaxMs;
        this.fragmentMaxBytes = fragmentMaxBytes;
        this.paddingMaxBytes = paddingMaxBytes;
        this.level = level;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof StealthProfile) {
                StealthProfile stealthProfile = (StealthProfile) obj;
                if (this.jitterFirstFrames == stealthProfile.jitterFirstFrames && this.jitterMinMs == stealthProfile.jitterMinMs && this.jitterMaxMs == stealthProfile.jitterMaxMs && this.fragmentMaxBytes == stealthProfile.fragmentMaxBytes && this.paddingMaxBytes == stealthProfile.paddingMaxBytes && this.level == stealthProfile.level) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Base-31 polynomial hash over the fields in declaration order, starting from
        // jitterFirstFrames. Integer.hashCode returns the value itself, so a profile that is all
        // zeros except level 1 hashes to 1, and large values wrap on overflow.
        return Integer.hashCode(this.level) + ((Integer.hashCode(this.paddingMaxBytes) + ((Integer.hashCode(this.fragmentMaxBytes) + ((Integer.hashCode(this.jitterMaxMs) + ((Integer.hashCode(this.jitterMinMs) + (Integer.hashCode(this.jitterFirstFrames) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "StealthProfile(jitterFirstFrames=" + this.jitterFirstFrames + ", jitterMinMs=" + this.jitterMinMs + ", jitterMaxMs=" + this.jitterMaxMs + ", fragmentMaxBytes=" + this.fragmentMaxBytes + ", paddingMaxBytes=" + this.paddingMaxBytes + ", level=" + this.level + ")";
    }
}
