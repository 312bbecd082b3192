package de.dalnenor.access.common.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface definition of RMIServer.
 * 
 * </P>
 */

public interface RMIServerIf
  extends Remote
{
  public final static int DEFAULT_RMI_PORT = 54322;

  /**
   * Creates a session for the given user.
   * 
   * @param user
   * The name of the user
   */
  public RMISessionIf getSession(String user)
    throws RemoteException;

  /**
   * Causes a clean shutdown of the server.
   */
  public void serverShutdown()
    throws RemoteException;

}
