package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.WritableSeosObjectBase;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The commands a session sends to its ADF. Under secure messaging the CLA becomes 0C.
 */
public final class Commands {

    public static final int INS_GET_DATA = 0xCB;
    public static final int INS_PUT_DATA = 0xDB;
    /** Lists the ADFs: per ADF its OID object, followed by its metadata object when P1 is 1. */
    public static final int INS_LIST_ADF = 0x8A;
    private static final int TAG_LIST = 0x5C;

    private Commands() {
    }

    public static Command getSeosObject(SeosObjects object) {
        byte[] tag = object.tag().toBytes();
        byte[] data = new FluentOutputStream().write((byte) TAG_LIST).writeLength(tag.length).write(tag).toByteArray();
        return new Command(new ApduCommand(0x00, INS_GET_DATA, 0x3F, 0xFF, data, 0), response -> {
            SeosObject read = readObjects(response).get(0);
            if (!object.tag().equals(read.seosTag())) {
                throw new SeosException("Expected object " + object.tag() + ", got " + read.seosTag());
            }
            return object.parse(read.seosData());
        });
    }

    public static Command putSeosObject(WritableSeosObjectBase object) {
        return new Command(new ApduCommand(0x00, INS_PUT_DATA, 0x3F, 0xFF, object.tlvEncode(), null), response -> null);
    }

    public static Command listAdf(boolean withMetadata, boolean fastList) {
        return new Command(new ApduCommand(0x80, INS_LIST_ADF, withMetadata ? 1 : 0, fastList ? 1 : 0, null, 0), response -> {
            Map<Oid, Metadata> adfs = new LinkedHashMap<>();
            Oid oid = null;
            for (SeosObject object : readObjects(response)) {
                if (Oid.OID_TAG.equals(object.seosTag())) {
                    oid = new Oid(object.seosData());
                    adfs.put(oid, null);
                } else if (oid != null && SeosObjects.METADATA.tag().equals(object.seosTag())) {
                    adfs.put(oid, (Metadata) SeosObjects.METADATA.parse(object.seosData()));
                }
            }
            return adfs;
        });
    }

    private static List<SeosObject> readObjects(byte[] data) {
        List<SeosObject> objects = new ArrayList<>();
        SeosInputStream in = new SeosInputStream(data);
        try {
            for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
                objects.add(object);
            }
        } catch (IOException e) {
            throw new SeosException("Malformed response data", e);
        }
        return objects;
    }
}
