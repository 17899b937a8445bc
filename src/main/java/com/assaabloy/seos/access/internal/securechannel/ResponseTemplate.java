/*
 * Parses a response template. The input must start with the two tag bytes of templateTag, and its
 * outer object is read. Each object nested in that object's data becomes a TagValue, kept in input
 * order, in the list handed to ResponseTemplate2.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ResponseTemplate extends ResponseTemplate2 {

    private static SeosTag templateTag = new SeosTag(0x7f49);

    static {
        new SeosTag(6);
    }

    // tag > 0x7f
    public static final SeosTag responseDataTag = new SeosTag(0x86);

    private ResponseTemplate(List<TagValue> elements) {
        super(elements);
    }

    public static ResponseTemplate parse(byte[] bytes) {
        byte[] expectedTagBytes = templateTag.toBytes();

        // Checked before any parsing, so wrong or too-short input fails with
        // IllegalArgumentException rather than an I/O error.
        if (bytes.length < 2 || bytes[0] != expectedTagBytes[0] || bytes[1] != expectedTagBytes[1]) {
            throw new IllegalArgumentException("Expected response template (7F49...)");
        }

        try {
            SeosObject ndefEntry = new SeosInputStream(bytes).readObject();

            SeosInputStream changeSet = new SeosInputStream(ndefEntry.seosData());
            SeosObject changeItem = changeSet.readObject();

            List<TagValue> elements = new ArrayList<>();

            // Reading stops when readObject returns null; if the first read already returns null,
            // the list stays empty.
            while (changeItem != null) {
                elements.add(new TagValue(changeItem.seosTag(), changeItem.seosData()));
                changeItem = changeSet.readObject();
            }

            return new ResponseTemplate(elements);

        } catch (IOException e) {
            throw new SeosException("Failed to parse response template", e);
        }
    }
}
