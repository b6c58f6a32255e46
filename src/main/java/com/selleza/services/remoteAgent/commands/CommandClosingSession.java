/*
 * Gives CommandCommons.handleExceptions what it needs to run an action, report its exit code and
 * close the session.
 */
package com.selleza.services.remoteAgent.commands;

import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.session.ServerSession;

public interface CommandClosingSession
{
    public ExitCallback getExitCallback();
    public ServerSession getServerSession();
    
    public RunnableWithExceptions commandAction();
}
