/*
 * Immutable outcome of a key validation. It holds a valid flag, connection settings (label, host,
 * port, sni), a failure reason, and quota, usage, rate, expiry, IP-limit and plan fields. Boxed
 * fields are null when a value is absent, while the two byte counters are primitives that default
 * to 0. The one-argument constructor builds a failed result that carries only its reason. equals,
 * hashCode and toString cover all fourteen fields.
 */
package app.mimic.protocol;

import kotlin.jvm.internal.Intrinsics;

/** Result of validating a key with [MainActivity]. */
public final class ValidateInfo {
    /**
     * The usage counters are plain longs, so absent data reads as 0 rather than null.
     */
    public final long bytesMonth;
    public final long bytesToday;
    public final Long expiresAt;

    public final String host;

    public final String label;
    public final Integer maxActiveIps;
    public final String planId;
    /**
     * ValidateAndConnectTask reads a null port as 443.
     */
    public final Integer port;
    public final Long quotaDailyMb;
    public final Long quotaMonthlyMb;
    public final Long rateLimitKbps;
    /**
     * ValidateAndConnectTask treats null and "network_error" alike and keeps the key; any other
     * value makes it clear the key.
     */
    public final String reason;
    public final String sni;
    public final boolean valid;

    public ValidateInfo(boolean valid, String label, String host, Integer port, String sni, String reason, Long quotaDailyMb, Long quotaMonthlyMb, long bytesToday, long bytesMonth, Long rateLimitKbps, Long expiresAt, Integer maxActiveIps, String planId) {
        this.valid = valid;
        this.label = label;
        this.host = host;
        this.port = port;
        this.sni = sni;
        this.reason = reason;
        this.quotaDailyMb = quotaDailyMb;
        this.quotaMonthlyMb = quotaMonthlyMb;
        this.bytesToday = bytesToday;
        this.bytesMonth = bytesMonth;
        this.rateLimitKbps = rateLimitKbps;
        this.expiresAt = expiresAt;
        this.maxActiveIps = maxActiveIps;
        this.planId = planId;
    }

    @Override
    public final boolean equals(Object obj) {
        // Same-object check first. After that, another ValidateInfo must match on every field, and
        // Intrinsics.areEqual compares the nullable fields so that two nulls count as equal.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValidateInfo)) {
            return false;
        }
        ValidateInfo validateInfo = (ValidateInfo) obj;
        return this.valid == validateInfo.valid && Intrinsics.areEqual(this.label, validateInfo.label) && Intrinsics.areEqual(this.host, validateInfo.host) && Intrinsics.areEqual(this.port, validateInfo.port) && Intrinsics.areEqual(this.sni, validateInfo.sni) && Intrinsics.areEqual(this.reason, validateInfo.reason) && Intrinsics.areEqual(this.quotaDailyMb, validateInfo.quotaDailyMb) && Intrinsics.areEqual(this.quotaMonthlyMb, validateInfo.quotaMonthlyMb) && this.bytesToday == validateInfo.bytesToday && this.bytesMonth == validateInfo.bytesMonth && Intrinsics.areEqual(this.rateLimitKbps, validateInfo.rateLimitKbps) && Intrinsics.areEqual(this.expiresAt, validateInfo.expiresAt) && Intrinsics.areEqual(this.maxActiveIps, validateInfo.maxActiveIps) && Intrinsics.areEqual(this.planId, validateInfo.planId);
    }

    @Override
    public final int hashCode() {
        // Base-31 hash in constructor parameter order. Each nullable field adds 0 when null, and
        // int overflow wraps silently.
        int validHash = Boolean.hashCode(this.valid) * 31;
        String label = this.label;
        int withLabel = (validHash + (label == null ? 0 : label.hashCode())) * 31;
        String host = this.host;
        int withHost = (withLabel + (host == null ? 0 : host.hashCode())) * 31;
        Integer port = this.port;
        int withPort = (withHost + (port == null ? 0 : port.hashCode())) * 31;
        String sni = this.sni;
        int withSni = (withPort + (sni == null ? 0 : sni.hashCode())) * 31;
        String reason = this.reason;
        int withReason = (withSni + (reason == null ? 0 : reason.hashCode())) * 31;
        Long quotaDailyMb = this.quotaDailyMb;
        int withQuotaDaily = (withReason + (quotaDailyMb == null ? 0 : quotaDailyMb.hashCode())) * 31;
        Long quotaMonthlyMb = this.quotaMonthlyMb;
        int withQuotaMonthly = (withQuotaDaily + (quotaMonthlyMb == null ? 0 : quotaMonthlyMb.hashCode())) * 31;
        // The two byte counters are folded in one step, bytesToday then bytesMonth, each followed
        // by a multiply by 31 like the other fields.
        int withBytes = (Long.hashCode(this.bytesMonth) + ((Long.hashCode(this.bytesToday) + withQuotaMonthly) * 31)) * 31;
        Long rateLimitKbps = this.rateLimitKbps;
        int withRateLimit = (withBytes + (rateLimitKbps == null ? 0 : rateLimitKbps.hashCode())) * 31;
        Long expiresAt = this.expiresAt;
        int withExpiresAt = (withRateLimit + (expiresAt == null ? 0 : expiresAt.hashCode())) * 31;
        Integer maxActiveIps = this.maxActiveIps;
        int withMaxActiveIps = (withExpiresAt + (maxActiveIps == null ? 0 : maxActiveIps.hashCode())) * 31;
        String planId = this.planId;
        // The last field, planId, is added without a trailing multiply.
        return withMaxActiveIps + (planId != null ? planId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ValidateInfo(valid=" + this.valid + ", label=" + this.label + ", host=" + this.host + ", port=" + this.port + ", sni=" + this.sni + ", reason=" + this.reason + ", quotaDailyMb=" + this.quotaDailyMb + ", quotaMonthlyMb=" + this.quotaMonthlyMb + ", bytesToday=" + this.bytesToday + ", bytesMonth=" + this.bytesMonth + ", rateLimitKbps=" + this.rateLimitKbps + ", expiresAt=" + this.expiresAt + ", maxActiveIps=" + this.maxActiveIps + ", planId=" + this.planId + ")";
    }

    /**
     * Failure shorthand: valid is false, both counters are 0 and every other field except reason
     * is null, so two failures with the same reason are equal.
     */
    public ValidateInfo(String reason) {
        this(false, null, null, null, null, reason, null, null, 0L, 0L, null, null, null, null);
    }
}
