package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Refuses a Seos command result whose status word is not 9000.
 */
public final class ResultChecker {

    private ResultChecker() {
    }

    public static void check(CommandResult result, String message) {
        if (!StatusWord.NO_ERROR.equals(result.statusWord())) {
            throw new SeosException(message + " " + result.statusWord());
        }
    }
}
