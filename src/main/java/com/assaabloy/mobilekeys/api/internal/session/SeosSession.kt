package com.assaabloy.mobilekeys.api.internal.session

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.seos.access.SelectionResult
import com.assaabloy.seos.access.Session
import com.assaabloy.seos.access.commands.Command
import com.assaabloy.seos.access.commands.CommandResult

/**
 * A Seos session on the secure element: closing it also closes the connection, which ends the session manager's
 * turn on the secure element.
 */
class SeosSession(private val connection: SecureElementConnection, private val session: Session) : Session {

    override fun execute(command: Command): CommandResult = session.execute(command)

    override fun selectionResult(): SelectionResult = session.selectionResult()

    override fun close() {
        try {
            session.close()
        } finally {
            connection.close()
        }
    }
}
