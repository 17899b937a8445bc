package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.internal.securechannel.SecureMessagingSession;
import com.assaabloy.seos.access.internal.securechannel.TagList;
import com.assaabloy.seos.access.internal.securechannel.TaggedValue;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * A session on the selected ADF. When authenticated, each command goes out wrapped (CLA 0C: 85 cryptogram, 97 Le,
 * 8E MAC) and each wrapped answer (85 cryptogram, 99 status word, 8E MAC) is verified before its data is read.
 */
final class AdfSession implements Session {

    private static final int CLA_SECURE_MESSAGING = 0x0C;

    private final SecureElementConnection connection;
    private final SelectionResult selection;
    private final SecureMessagingSession secureMessaging;
    private boolean open = true;

    AdfSession(SecureElementConnection connection, SelectionResult selection, SecureMessagingSession secureMessaging) {
        this.connection = connection;
        this.selection = selection;
        this.secureMessaging = secureMessaging;
    }

    @Override
    public CommandResult execute(Command command) {
        if (!open) {
            throw new IllegalStateException("Session closed");
        }
        ApduCommand apdu = command.apdu();
        if (secureMessaging == null) {
            ApduResult result = connection.send(apdu);
            return command.toResult(result.status(), result.data());
        }
        byte[] header = apdu.getHeader();
        ApduCommand wrappedHeader = new ApduCommand(CLA_SECURE_MESSAGING, header[1], header[2], header[3], null, null);
        TagList wrapped = secureMessaging.wrapCommand(wrappedHeader, apdu.data);
        byte[] body = new FluentOutputStream().write(wrapped.toBytes())
            .write(wrapped.findTag(TagList.TagType.MAC).encode()).toByteArray();
        ApduResult result = connection.send(
            new ApduCommand(CLA_SECURE_MESSAGING, header[1], header[2], header[3], body, 0));
        if (result.data().length == 0) {
            return command.toResult(result.status(), result.data());
        }
        TagList answer = TagList.fromBytes(result.data());
        secureMessaging.verifyResponse(answer, result.status());
        TaggedValue cryptogram = answer.findTag(TagList.TagType.CRYPTOGRAM);
        byte[] data = cryptogram == null ? new byte[0] : secureMessaging.decrypt(cryptogram.value);
        return command.toResult(result.status(), data);
    }

    @Override
    public SelectionResult selectionResult() {
        return selection;
    }

    @Override
    public void close() {
        open = false;
    }
}
