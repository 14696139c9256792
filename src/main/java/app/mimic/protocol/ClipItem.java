/*
 * Immutable value for one clipboard entry: a numeric id, the sender and the text, with equality,
 * hashing and a readable form over all three fields.
 */
package app.mimic.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class ClipItem {
    public final long itemId;
    public final String sender;
    public final String text;

    public ClipItem(long itemId, String sender, String text) {
        this.itemId = itemId;
        this.sender = sender;
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClipItem)) {
            return false;
        }
        ClipItem item = (ClipItem) obj;
        if (itemId != item.itemId) {
            return false;
        }
        if (!Intrinsics.areEqual(sender, item.sender)) {
            return false;
        }
        if (!Intrinsics.areEqual(text, item.text)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computed as ((id hash * 31 + sender hash) * 31 + text hash). Sender and text must be
        // non-null here, while equals accepts nulls through Intrinsics.areEqual.
        return text.hashCode() + ((sender.hashCode() + (Long.hashCode(itemId) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Item(id=" + itemId + ", from=" + sender + ", text=" + text + ")";
    }
}
