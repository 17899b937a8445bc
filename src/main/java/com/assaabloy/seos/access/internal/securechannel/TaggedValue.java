/*
 * Pairs a TagList tag type with a copied byte value and encodes it as tag code, length and value
 * bytes.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

public class TaggedValue {

    final TagList.TagType tag;
    public final byte[] value;

    public TaggedValue(TagList.TagType tag, byte[] value) {
        this.tag = tag;
        // The copy keeps the public value array apart from the caller's array.
        this.value = ArrayUtils.copy(value);
    }

    public static TaggedValue withValue(TagList.TagType tag, byte[] value) {
        return new TaggedValue(tag, value);
    }

    public static TaggedValue empty(TagList.TagType tag) {
        return new TaggedValue(tag, new byte[] {});
    }

    public final byte[] encode() {
        // The length form comes from FluentOutputStream.writeLength; an empty value yields only
        // the tag code and a length of zero.
        return new FluentOutputStream().write(tag.code).writeLength(value.length).write(value).toByteArray();
    }

    @Override
    public String toString() {
        return new StringBuilder().append(tag.name()).append(' ').append(HexUtils.toHex(value)).toString();
    }
}
