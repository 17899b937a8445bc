package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * The Seos applet's answer to one command: its status word and the object made of its data, if any.
 */
public final class CommandResult {

    private final StatusWord statusWord;
    private final Object responseData;

    public CommandResult(StatusWord statusWord, Object responseData) {
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    public Object responseData() {
        return responseData;
    }

    public boolean hasResponseData() {
        return responseData != null;
    }
}
