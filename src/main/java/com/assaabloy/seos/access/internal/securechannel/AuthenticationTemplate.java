package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The dynamic authentication template (7C) of GENERAL AUTHENTICATE.
 */
public final class AuthenticationTemplate extends ResponseTemplate2 {

    public static final SeosTag TEMPLATE_TAG = new SeosTag(0x7C);
    public static final SeosTag CHALLENGE_TAG = new SeosTag(0x81);
    public static final SeosTag RESPONSE_TAG = new SeosTag(0x82);

    private final SeosTag tag;

    public AuthenticationTemplate(SeosTag tag, byte[] value) {
        super(tag, value);
        this.tag = tag;
    }

    private AuthenticationTemplate(List<TagValue> values) {
        super(values);
        this.tag = null;
    }

    public static ResponseTemplate2 parse(byte[] bytes) {
        try {
            SeosObject template = new SeosInputStream(bytes).readObject();
            if (template == null || !TEMPLATE_TAG.equals(template.seosTag())) {
                throw new SeosException("Expected authentication template (7C...)");
            }
            SeosInputStream items = new SeosInputStream(template.seosData());
            List<TagValue> values = new ArrayList<>();
            for (SeosObject item = items.readObject(); item != null; item = items.readObject()) {
                values.add(new TagValue(item.seosTag(), item.seosData()));
            }
            return new AuthenticationTemplate(values);
        } catch (IOException e) {
            throw new SeosException("Failed to parse authentication template", e);
        }
    }

    public byte[] toBytes() {
        byte[] value = getValue(tag);
        byte[] inner = new FluentOutputStream().write(tag.toBytes()).writeLength(value.length).write(value)
            .toByteArray();
        return new FluentOutputStream().write(TEMPLATE_TAG.toBytes()).writeLength(inner.length).write(inner)
            .toByteArray();
    }
}
