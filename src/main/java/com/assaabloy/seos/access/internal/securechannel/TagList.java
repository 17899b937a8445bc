/*
 * Keeps an ordered list of tagged values, either given directly or parsed from bytes. Parsing
 * reads objects from a SeosInputStream until it returns null, skips tags that TagType does not
 * know and wraps read failures in a SeosException with the input in hex. toBytes writes each
 * entry's encoding in order but leaves out MAC entries, and findTag returns the first entry with a
 * given type or null.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TagList {
    public final List<TaggedValue> tags = new ArrayList<TaggedValue>();

    private TagList(List<TaggedValue> input) {
        tags.addAll(input);
    }

    private static List<TaggedValue> parseTags(byte[] d) {
        List<TaggedValue> tags = new ArrayList<TaggedValue>();
        SeosInputStream is = new SeosInputStream(d);
        try {
            for (SeosObject o = is.readObject(); o != null; o = is.readObject()) {
                try {
                    // The object's tag is narrowed to one byte before the lookup, and fromCode
                    // throws for an unknown code, which the catch below swallows.
                    TaggedValue t = new TaggedValue(TagType.fromCode((byte) o.seosTag().tag()), o.seosData());
                    tags.add(t);
                } catch (EnumConstantNotPresentException e) {
                    // ignore unknown tags
                }
            }
        } catch (IOException e) {
            throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(d), e);
        }
        return tags;
    }

    public TagList(TaggedValue... tagValues) {
        this(Arrays.asList(tagValues));
    }

    public final byte[] toBytes() {
        FluentOutputStream os = new FluentOutputStream();
        for (TaggedValue t : tags) {
            // A list of CRYPTOGRAM then MAC serializes to the cryptogram's encoding alone.
            if (t.tag != TagType.MAC) {
                os.write(t.encode());
            }
        }
        return os.toByteArray();
    }

    public static TagList fromBytes(byte[] d) {
        return new TagList(parseTags(d));
    }

    public final TaggedValue findTag(TagType tag) {
        for (TaggedValue t : tags) {
            if (t.tag == tag) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<TaggedValue> iter = tags.iterator(); iter.hasNext(); ) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public enum TagType {
        CRYPTOGRAM((byte) 0x85),
        LENGTH_EXPECTED((byte) 0x97),
        MAC((byte) 0x8e),
        STATUS_WORD((byte) 0x99),
        ALGORITHM_INFO((byte) 0xcd);

        final byte code;

        TagType(byte code) {
            this.code = code;
        }

        /**
         * A linear search over the five constants; an unknown byte throws
         * EnumConstantNotPresentException with the byte in hex.
         */
        public static TagType fromCode(byte input) {
            for (TagType type : values()) {
                if (type.code == input) {
                    return type;
                }
            }
            throw new EnumConstantNotPresentException(TagType.class, HexUtils.toHex(input));
        }
    }
}
