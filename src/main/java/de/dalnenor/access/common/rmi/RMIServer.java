/*
 * Remote object that clients find through the registry. getSession optionally checks the user
 * through the resolver plugin and returns a new RMISession for an accepted user, or null
 * otherwise. verifyUser and the resolver are read once from AccessServer in the constructor.
 * serverShutdown forwards to AccessServer.shutDown only when the caller's address is loopback or
 * bound to one of this host's network interfaces.
 */
package de.dalnenor.access.common.rmi;

import de.dalnenor.access.common.api.RMIServerIf;
import de.dalnenor.access.common.api.RMISessionIf;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.api.ResolverPluginIf;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

/**
 * Servant class for AccessServer instances.
 * 
 * </P>
 */

public class RMIServer
  extends UnicastRemoteObject
  implements RMIServerIf
{
  private static final String vcid =
    "$Id: RMIServer.java,v 1.7 2003/04/13 21:13:38 devuser Exp $";
  private Logger              logger = Logger.getLogger(getClass());

  private boolean             verifyUser = true;

  private ResolverPluginIf    resolver = null;

  /**
   * Constructs a new RMIServer.
   * 
   * @throws RemoteException
   */
  public RMIServer()
    throws RemoteException
  {
    logger.info("RMIServer intantiated.");
    verifyUser = AccessServer.getVerifyUser();
    resolver = AccessServer.getResolverPlugin();    
  }

  /**
   * Refused unless the caller runs on this host.
   */
  public void serverShutdown()
    throws RemoteException
  {
    boolean local = false;
    try
    {
      // getClientHost throws outside an RMI call. A remote address such as another machine's IP
      // matches no local interface, so getByInetAddress returns null and local stays false.
      InetAddress caller = InetAddress.getByName(getClientHost());
      local = caller.isLoopbackAddress() || (NetworkInterface.getByInetAddress(caller) != null);
    }
    catch (Exception e)
    {
      // not called over RMI, or the caller's address can't be read: refused
    }
    if (!local)
    {
      throw new AccessException("Shutdown is only allowed from the server's host");
    }
    logger.info("Shutdown command recognized");
    AccessServer.shutDown();

  }

  public RMISessionIf getSession(String user)
    throws RemoteException
  {
    RMISession result = null;
    
    // With verification off, every user is accepted and gets a session.
    boolean flag = true;
    if (verifyUser)
    {
      long t = System.currentTimeMillis();
      flag =  resolver.verifyUser(user);
      t = System.currentTimeMillis() - t;
      logger.info("User <" + user + "> verified, ellapsed Time = " + t + "ms");
    }
    if (flag)
    {
      result = new RMISession(user);
    }
      
    // null signals rejection, and RMIClient.getSession then returns null to its caller.
    return result;
  }

}
