package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Command;

/**
 * A session with one selected ADF of the Seos applet.
 */
public interface Session {

    CommandResult execute(Command command);

    SelectionResult selectionResult();

    void close();
}
