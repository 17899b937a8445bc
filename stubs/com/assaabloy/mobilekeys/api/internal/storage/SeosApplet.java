package com.assaabloy.mobilekeys.api.internal.storage;

import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosHotp;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.securechannel.AuthRandoms;
import com.assaabloy.seos.access.internal.securechannel.AuthenticationTemplate;
import com.assaabloy.seos.access.internal.securechannel.CryptogramHelper;
import com.assaabloy.seos.access.internal.securechannel.MacValidator;
import com.assaabloy.seos.access.internal.securechannel.SecureMessagingSession;
import com.assaabloy.seos.access.internal.securechannel.TagList;
import com.assaabloy.seos.access.internal.securechannel.TaggedValue;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;
import com.assaabloy.seos.access.util.SeosException;

import app.crypto.BlockCipherStream;
import framework.BaseApplet;
import framework.BufferOverflowException;
import framework.Packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in: the Seos credential applet on the soft secure element (ASSA ABLOY's card side, which can't be had).
 * It keeps ADFs (an OID, a diversifier, data objects, an HOTP) and answers what the project's Seos code sends:
 * SELECT of the applet and of an ADF, the two GENERAL AUTHENTICATE steps of the mutual authentication (through the
 * project's own CryptogramHelper and SecureMessagingSession), and under secure messaging (CLA 0C, its MAC checked
 * with the session counter) GET DATA, PUT DATA, LIST ADF and CREATE ADF (INS E0: the OID object, then the ADF's
 * objects). Without authentication only the HOTP value and counter can be read. Every ADF uses one keyset.
 * The card host installs it by class name ({@link SeosSession#CREDENTIAL_APPLET}) with the genesis keyset; it keeps
 * its ADFs in block 0 of the vault applet, so they are stored with the vault and come back when the host connects.
 */
public final class SeosApplet extends BaseApplet {

    private static final int INS_SELECT = 0xA4;
    private static final int INS_CREATE_ADF = 0xE0;
    private static final int CLA_SECURE_MESSAGING = 0x0C;
    private static final SeosTag TAG_LIST = new SeosTag(0x5C);
    private static final StatusWord OK = StatusWord.NO_ERROR;
    private static final StatusWord SECURE_MESSAGING_INCORRECT = status(0x69, 0x88);
    private static final StatusWord CONDITIONS_NOT_SATISFIED = status(0x69, 0x85);
    private static final StatusWord WRONG_DATA = status(0x6A, 0x80);
    private static final StatusWord FILE_EXISTS = status(0x6A, 0x89);
    private static final StatusWord INS_NOT_SUPPORTED = status(0x6D, 0x00);

    private final SymmetricKeyPair keys;
    private final Map<Oid, Adf> adfs = new LinkedHashMap<>();
    private Adf selected;
    private byte[] rndIfd;
    private byte[] rndIcc;
    private SecureMessagingSession secureMessaging;
    private byte[] counter;

    public SeosApplet(SymmetricKeyPair keys) {
        this.keys = keys;
        selected = new Adf(new Oid(new byte[0]));
        adfs.put(selected.oid, selected);
    }

    /** The Java Card install: the AID length at offset, then the AID. */
    public static void install(byte[] parameters, short offset, byte length) {
        SeosApplet applet = new SeosApplet(new GenesisPrivacyKeyset().keys());
        applet.register(parameters, (short) (offset + 1), parameters[offset]);
        applet.restore();
    }

    /** One APDU from the host: the response data goes out, a status word other than 9000 is thrown. */
    @Override
    public void onEvent(Packet apdu) {
        byte[] buffer = apdu.getBuffer();
        ApduResult result = process(ApduCommand.parse(Arrays.copyOf(buffer, 5 + (buffer[4] & 0xFF))));
        byte[] answer = result.toBytes();
        int length = answer.length - 2;
        System.arraycopy(answer, 0, buffer, 0, length);
        apdu.setOutgoingAndSend((short) 0, (short) length);
        if (!OK.equals(result.status())) {
            throw new BufferOverflowException((short) (((answer[length] & 0xFF) << 8) | (answer[length + 1] & 0xFF)));
        }
    }

    public ApduResult process(ApduCommand command) {
        byte[] header = command.getHeader();
        try {
            if (header[0] == CLA_SECURE_MESSAGING) {
                return secured(command);
            }
            switch (header[1] & 0xFF) {
                case INS_SELECT:
                    return selectApplet(command.data);
                case Select.INS_SELECT_ADF:
                    return selectAdf(command.data);
                case SeosConnection.INS_GENERAL_AUTHENTICATE:
                    return generalAuthenticate(header[2], command.data);
                case Commands.INS_GET_DATA:
                    SeosTag tag = requestedTag(command.data);
                    boolean publicObject = tag.equals(SeosHotp.HOTP_TAG) || tag.equals(SeosObjects.OTP_COUNTER_VALUE.tag());
                    return publicObject ? answer(getData(tag), OK) : answer(new byte[0], StatusWord.SECURITY_STATUS_NOT_SATISFIED);
                default:
                    return answer(new byte[0], INS_NOT_SUPPORTED);
            }
        } catch (IOException | RuntimeException e) {
            return answer(new byte[0], WRONG_DATA);
        }
    }

    private ApduResult selectApplet(byte[] aid) {
        if (!Arrays.equals(aid, SeosConstants.getSeosAppletAid())) {
            return answer(new byte[0], StatusWord.FILE_NOT_FOUND);
        }
        endSession();
        selected = adfs.values().iterator().next();
        return answer(new byte[0], OK);
    }

    private ApduResult selectAdf(byte[] data) throws IOException {
        endSession();
        SeosObject oidObject = new SeosInputStream(data).readObject();
        Adf adf = adfs.get(new Oid(oidObject == null ? new byte[0] : oidObject.seosData()));
        if (adf == null) {
            return answer(new byte[0], StatusWord.FILE_NOT_FOUND);
        }
        selected = adf;
        byte[] response = new FluentOutputStream().write(tlv(Oid.OID_TAG, adf.oid.toBytes()))
            .write(new Diversifier(adf.diversifier).tlvEncode()).toByteArray();
        return answer(response, OK);
    }

    private ApduResult generalAuthenticate(byte algorithm, byte[] data) {
        if (algorithm != keys.encryptionAlgorithm().algorithmId()) {
            return answer(new byte[0], WRONG_DATA);
        }
        if (AuthenticationTemplate.parse(data).containsTag(AuthenticationTemplate.CHALLENGE_TAG)) {
            endSession();
            rndIfd = AuthenticationTemplate.parse(data).getValue(AuthenticationTemplate.CHALLENGE_TAG);
            rndIcc = CryptogramHelper.fixedOrRandom8(false);
            return answer(new AuthenticationTemplate(AuthenticationTemplate.CHALLENGE_TAG, rndIcc).toBytes(), OK);
        }
        if (rndIcc == null) {
            return answer(new byte[0], CONDITIONS_NOT_SATISFIED);
        }
        byte[] kIfd;
        try {
            kIfd = Arrays.copyOfRange(CryptogramHelper.verifyCryptogram(data, keys, rndIfd, rndIcc), 16, 32);
        } catch (SeosException e) {
            endSession();
            return answer(new byte[0], StatusWord.SECURITY_STATUS_NOT_SATISFIED);
        }
        byte[] kIcc = CryptogramHelper.fixedOrRandom16(false);
        secureMessaging = SecureMessagingSession.create(keys.encryptionAlgorithm(), HashAlgorithm.SHA_256,
            new AuthRandoms(rndIfd, rndIcc, kIfd, kIcc));
        int half = keys.encryptionAlgorithm().blockSize() / 2;
        counter = new FluentOutputStream().write(Arrays.copyOf(rndIcc, half)).write(Arrays.copyOf(rndIfd, half))
            .toByteArray();
        return answer(CryptogramHelper.buildCryptogram(keys, rndIcc, rndIfd, kIcc).toBytes(), OK);
    }

    private ApduResult secured(ApduCommand command) throws IOException {
        if (secureMessaging == null) {
            return answer(new byte[0], StatusWord.SECURITY_STATUS_NOT_SATISFIED);
        }
        TagList wrapped = TagList.fromBytes(command.data);
        TaggedValue cryptogram = wrapped.findTag(TagList.TagType.CRYPTOGRAM);
        TaggedValue mac = wrapped.findTag(TagList.TagType.MAC);
        byte[] header = command.getHeader();
        try {
            MacValidator.verifyMac(mac(header, wrapped.toBytes()), mac == null ? null : mac.value);
        } catch (SeosException e) {
            endSession();
            return answer(new byte[0], SECURE_MESSAGING_INCORRECT);
        }
        byte[] plain = cryptogram == null ? new byte[0] : secureMessaging.decrypt(cryptogram.value);

        byte[] response = new byte[0];
        StatusWord status = OK;
        try {
            switch (header[1] & 0xFF) {
                case Commands.INS_GET_DATA:
                    response = getData(requestedTag(plain));
                    break;
                case Commands.INS_PUT_DATA:
                    putData(selected, plain);
                    save();
                    break;
                case Commands.INS_LIST_ADF:
                    response = listAdf(header[2] == 1);
                    break;
                case INS_CREATE_ADF:
                    status = createAdf(plain);
                    break;
                default:
                    status = INS_NOT_SUPPORTED;
            }
        } catch (IOException | RuntimeException e) {
            status = WRONG_DATA;
        }
        FluentOutputStream answer = new FluentOutputStream();
        if (response.length > 0) {
            answer.write(TaggedValue.withValue(TagList.TagType.CRYPTOGRAM, secureMessaging.encrypt(response)).encode());
        }
        answer.write(TaggedValue.withValue(TagList.TagType.STATUS_WORD, status.toBytes()).encode());
        byte[] objects = answer.toByteArray();
        byte[] responseMac = mac(objects);
        return answer(new FluentOutputStream().write(objects)
            .write(TaggedValue.withValue(TagList.TagType.MAC, responseMac).encode()).toByteArray(), status);
    }

    /** The MAC of the next step of the session: over the counter, then each part padded to whole blocks. */
    private byte[] mac(byte[]... parts) {
        int offset = counter.length - 8;
        long next = ByteBuffer.wrap(counter, offset, 8).getLong() + 1;
        System.arraycopy(ByteBuffer.allocate(8).putLong(next).array(), 0, counter, offset, 8);
        FluentOutputStream input = new FluentOutputStream().write(counter);
        int blockSize = keys.encryptionAlgorithm().blockSize();
        for (byte[] part : parts) {
            byte[] padded = Arrays.copyOf(part, (part.length / blockSize + 1) * blockSize);
            padded[part.length] = (byte) 0x80;
            input.write(padded);
        }
        return Arrays.copyOf(secureMessaging.cmac(input.toByteArray()), 8);
    }

    private byte[] getData(SeosTag tag) {
        Adf adf = selected;
        if (tag.equals(SeosHotp.HOTP_TAG)) {
            return adf.hotpKey == null ? new byte[0] : tlv(tag, adf.nextHotp());
        }
        if (tag.equals(SeosObjects.OTP_COUNTER_VALUE.tag())) {
            return adf.hotpKey == null ? new byte[0] : tlv(tag, ByteBuffer.allocate(8).putLong(adf.hotpCounter).array());
        }
        byte[] value = adf.objects.get(tag);
        return value == null ? new byte[0] : tlv(tag, value);
    }

    private static void putData(Adf adf, byte[] data) throws IOException {
        SeosInputStream in = new SeosInputStream(data);
        for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
            byte[] value = object.seosData();
            if (object.seosTag().equals(SeosHotp.HOTP_TAG)) {
                adf.hotpCounter = ByteBuffer.wrap(value).getLong();
                adf.hotpKey = Arrays.copyOfRange(value, 8, value.length);
            } else {
                adf.objects.put(object.seosTag(), value);
            }
        }
    }

    private byte[] listAdf(boolean withMetadata) {
        FluentOutputStream out = new FluentOutputStream();
        for (Adf adf : adfs.values()) {
            if (adf.oid.toBytes().length == 0) {
                continue;
            }
            out.write(tlv(Oid.OID_TAG, adf.oid.toBytes()));
            byte[] metadata = adf.objects.get(SeosObjects.METADATA.tag());
            if (withMetadata && metadata != null) {
                out.write(tlv(SeosObjects.METADATA.tag(), metadata));
            }
        }
        return out.toByteArray();
    }

    private StatusWord createAdf(byte[] data) throws IOException {
        SeosInputStream in = new SeosInputStream(data);
        SeosObject oidObject = in.readObject();
        if (oidObject == null || !Oid.OID_TAG.equals(oidObject.seosTag()) || oidObject.seosData().length == 0) {
            return WRONG_DATA;
        }
        Oid oid = new Oid(oidObject.seosData());
        if (adfs.containsKey(oid)) {
            return FILE_EXISTS;
        }
        Adf adf = new Adf(oid);
        putData(adf, Arrays.copyOfRange(data, tlv(Oid.OID_TAG, oid.toBytes()).length, data.length));
        adfs.put(oid, adf);
        save();
        return OK;
    }

    /** The vault applet's block 0: the length, then each ADF (OID, diversifier, objects, HOTP). */
    private static BlockCipherStream vault() {
        return (BlockCipherStream) BaseApplet.lookup(StorageConfig.getDefault().getAid());
    }

    private void save() throws IOException {
        BlockCipherStream vault = vault();
        if (vault == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(adfs.size());
        for (Adf adf : adfs.values()) {
            writeBytes(out, adf.oid.toBytes());
            writeBytes(out, adf.diversifier);
            out.writeByte(adf.objects.size());
            for (Map.Entry<SeosTag, byte[]> object : adf.objects.entrySet()) {
                writeBytes(out, object.getKey().toBytes());
                writeBytes(out, object.getValue());
            }
            writeBytes(out, adf.hotpKey == null ? new byte[0] : adf.hotpKey);
            out.writeLong(adf.hotpCounter);
        }
        byte[] table = bytes.toByteArray();
        ByteBuffer.wrap(table).putShort((short) (table.length - 2));
        vault.writeChunk(table, (short) 0, (short) 0, (short) table.length);
    }

    private void restore() {
        BlockCipherStream vault = vault();
        if (vault == null) {
            return;
        }
        byte[] length = new byte[2];
        vault.readRaw((short) 0, (short) 0, length, (short) 0, (short) 2);
        byte[] table = new byte[ByteBuffer.wrap(length).getShort()];
        if (table.length == 0) {
            return;
        }
        vault.readRaw((short) 0, (short) 2, table, (short) 0, (short) table.length);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
            adfs.clear();
            for (int count = in.readUnsignedByte(); count > 0; count--) {
                Adf adf = new Adf(new Oid(readBytes(in)));
                System.arraycopy(readBytes(in), 0, adf.diversifier, 0, adf.diversifier.length);
                for (int objects = in.readUnsignedByte(); objects > 0; objects--) {
                    adf.objects.put(tag(readBytes(in)), readBytes(in));
                }
                byte[] hotpKey = readBytes(in);
                adf.hotpKey = hotpKey.length == 0 ? null : hotpKey;
                adf.hotpCounter = in.readLong();
                adfs.put(adf.oid, adf);
            }
            selected = adfs.values().iterator().next();
        } catch (IOException e) {
            throw new IllegalStateException("vault block 0 does not hold the credential table", e);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        out.writeShort(value.length);
        out.write(value);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] value = new byte[in.readUnsignedShort()];
        in.readFully(value);
        return value;
    }

    private static SeosTag requestedTag(byte[] data) throws IOException {
        SeosObject list = new SeosInputStream(data).readObject();
        if (list == null || !TAG_LIST.equals(list.seosTag())) {
            throw new IOException("GET DATA needs a tag list");
        }
        return tag(list.seosData());
    }

    private static SeosTag tag(byte[] tag) {
        return new SeosTag(tag.length == 1 ? tag[0] & 0xFF : ((tag[0] & 0xFF) << 8) | (tag[1] & 0xFF));
    }

    private void endSession() {
        rndIfd = null;
        rndIcc = null;
        secureMessaging = null;
        counter = null;
    }

    private static byte[] tlv(SeosTag tag, byte[] value) {
        return new FluentOutputStream().write(tag.toBytes()).writeLength(value.length).write(value).toByteArray();
    }

    private static ApduResult answer(byte[] data, StatusWord status) {
        return new ApduResult(new FluentOutputStream().write(data).write(status.toBytes()).toByteArray());
    }

    private static StatusWord status(int sw1, int sw2) {
        return StatusWord.parse(new byte[] {(byte) sw1, (byte) sw2});
    }

    /** One credential: its OID, diversifier, data objects and HOTP (RFC 4226: HMAC-SHA1 over the counter). */
    private static final class Adf {
        final Oid oid;
        final byte[] diversifier = CryptogramHelper.fixedOrRandom8(false);
        final Map<SeosTag, byte[]> objects = new LinkedHashMap<>();
        long hotpCounter;
        byte[] hotpKey;

        Adf(Oid oid) {
            this.oid = oid;
        }

        byte[] nextHotp() {
            try {
                Mac hmac = Mac.getInstance("HmacSHA1");
                hmac.init(new SecretKeySpec(hotpKey, "HmacSHA1"));
                return hmac.doFinal(ByteBuffer.allocate(8).putLong(hotpCounter++).array());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
