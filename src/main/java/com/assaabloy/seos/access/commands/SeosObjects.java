package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosHotp;
import com.assaabloy.seos.access.domain.SeosTag;

import java.nio.ByteBuffer;
import java.util.function.BiFunction;

/**
 * The data objects of an ADF that the library reads, by tag.
 */
public final class SeosObjects {

    public static final SeosObjects OTP_VALUE = new SeosObjects(SeosHotp.HOTP_TAG,
        (tag, data) -> new OtpValue(new SeosHotp.Parser().parse(tag, tag, data)));
    public static final SeosObjects OTP_COUNTER_VALUE = new SeosObjects(new SeosTag(0xDF48),
        (tag, data) -> new OtpCounter(ByteBuffer.wrap(data).getLong()));
    public static final SeosObjects ENDPOINT_PARAMETERS = new SeosObjects(new SeosTag(0xDF30), EndpointParameters::new);
    public static final SeosObjects METADATA = new SeosObjects(new SeosTag(0xDF31), Metadata::new);

    private final SeosTag tag;
    private final BiFunction<SeosTag, byte[], Object> parser;

    private SeosObjects(SeosTag tag, BiFunction<SeosTag, byte[], Object> parser) {
        this.tag = tag;
        this.parser = parser;
    }

    public static SeosObjects dataObject(SeosTag tag) {
        return new SeosObjects(tag, DataObject::new);
    }

    public SeosTag tag() {
        return tag;
    }

    Object parse(byte[] data) {
        return parser.apply(tag, data);
    }
}
