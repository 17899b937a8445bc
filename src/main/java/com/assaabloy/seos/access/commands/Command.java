package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.util.function.Function;

/**
 * A command to the selected ADF and the way its response data is read.
 */
public final class Command {

    private final ApduCommand apdu;
    private final Function<byte[], Object> parser;

    Command(ApduCommand apdu, Function<byte[], Object> parser) {
        this.apdu = apdu;
        this.parser = parser;
    }

    public ApduCommand apdu() {
        return apdu;
    }

    public CommandResult toResult(StatusWord statusWord, byte[] data) {
        // an ADF list without data is an answer too: no ADF
        boolean listing = apdu.ins() == (byte) Commands.INS_LIST_ADF;
        boolean hasData = StatusWord.NO_ERROR.equals(statusWord) && (data.length > 0 || listing);
        return new CommandResult(statusWord, hasData ? parser.apply(data) : null);
    }
}
