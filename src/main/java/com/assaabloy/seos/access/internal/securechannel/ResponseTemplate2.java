/*
 * Maps tags to byte values in a HashMap. The single-pair constructor stores the value through
 * ArrayUtils.copy, while the list constructor stores each TagValue's array. A later entry with the
 * same tag replaces an earlier one. getValue returns the stored bytes through ArrayUtils.copy, and
 * containsTag tells callers whether a tag is present before they read it.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ResponseTemplate2 {
    protected final Map<SeosTag, byte[]> tagValues = new HashMap<SeosTag, byte[]>();

    public ResponseTemplate2(SeosTag tag, byte[] value) {
        tagValues.put(tag, ArrayUtils.copy(value));
    }

    public ResponseTemplate2(List<TagValue> tagValues) {
        for (TagValue tagValue : tagValues) {
            this.tagValues.put(tagValue.tag, tagValue.value);
        }
    }

    public final byte[] getValue(SeosTag tag) {
        return ArrayUtils.copy(tagValues.get(tag));
    }

    public final boolean containsTag(SeosTag tag) {
        return tagValues.containsKey(tag);
    }

    public static final class TagValue {
        final SeosTag tag;
        final byte[] value;

        public TagValue(SeosTag tag, byte[] value) {
            this.tag = tag;
            this.value = ArrayUtils.copy(value);
        }
    }
}
