/*
 * Describes one app update: an integer version code, a version name, a download url and a
 * changelog, with equality, hashing and a readable form over all four fields.
 */
package app.mimic.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String url;
    public final String changelog;

    public UpdateInfo(int versionCode, String versionName, String url, String changelog) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.changelog = changelog;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo updateInfo = (UpdateInfo) obj;
        if (versionCode != updateInfo.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(versionName, updateInfo.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(url, updateInfo.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(changelog, updateInfo.changelog)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computed as (((versionCode * 31 + versionName hash) * 31 + url hash) * 31 + changelog
        // hash). The three strings must be non-null here, while equals accepts nulls.
        return changelog.hashCode() + ((url.hashCode() + ((versionName.hashCode() + (Integer.hashCode(versionCode) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "UpdateInfo(versionCode=" + versionCode + ", versionName=" + versionName + ", url=" + url + ", changelog=" + changelog + ")";
    }
}
