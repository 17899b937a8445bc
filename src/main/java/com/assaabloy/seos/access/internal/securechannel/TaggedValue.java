package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

public class TaggedValue {

    final KeyVerifier.BleConnection tag;
    public final byte[] value;

    public TaggedValue(KeyVerifier.BleConnection tag, byte[] value) {
        this.tag = tag;
        this.value = ArrayUtils.copy(value);
    }

    public static TaggedValue withValue(KeyVerifier.BleConnection tag, byte[] value) {
        return new TaggedValue(tag, value);
    }

    public static TaggedValue empty(KeyVerifier.BleConnection tag) {
        return new TaggedValue(tag, new byte[] {});
    }

    public final byte[] encode() {
        return new FluentOutputStream().write(tag.code).writeLength(value.length).write(value).toByteArray();
    }

    @Override
    public String toString() {
        return new StringBuilder().append(tag.name()).append(' ').append(HexUtils.toHex(value)).toString();
    }
}
