package de.dalnenor.access.common.rmi;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.common.api.RMIClientException;
import de.dalnenor.access.common.api.RMIServerIf;
import de.dalnenor.access.common.api.RMISessionIf;
import de.dalnenor.access.common.cache.UserRightsCache;
import de.dalnenor.cache.CacheFaultException;
import de.dalnenor.util.LogUtil;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * RMI client implementation.
 * <P>
 * This class uses RMIServer and RMISession to resolve Expressions for a
 * given user. The method initialize has to be called before getSession
 * can open a session.
 * </P>
 */

public class RMIClient
{
  private static final String vcid =
    "$Id: RMIClient.java,v 1.6 2003/04/13 21:13:38 devuser Exp $";

  private static Logger       logger   = Logger.getLogger(RMIClient.class);

  private static UserRightsCache cache = null;

  private static Vector hosts      = new Vector();
  private static Vector ports      = new Vector();
  private static Vector registries = new Vector();
  private static int    maxServer  = 0;
  private static int    roundRobin = 0;
  private static boolean initialized = false;

  private String        user;
  private RMISessionIf  remoteSession;

  /**
   * Constructs a new RMIClient.
   * 
   * @param user
   * The name of the user stored in this session
   * 
   * @param remoteSession
   * A remote instance of a class that implements RMISessionIf which will
   * do the actual processing of the request.
   * 
   */
  private RMIClient(String user, RMISessionIf remoteSession)
    throws RMIClientException
  {
    this.user = user;
    this.remoteSession = remoteSession;
  }

  /**
   * Opens a session for the given user on one of the configured servers.
   * 
   * @param user
   * The name of the user
   * 
   * @return The client session, or null if the server rejects the user.
   */
  public static RMIClient getSession(String user)
    throws RMIClientException
  {
    RMIClient result = null;

    if (!initialized)
    {
      throw new RMIClientException("Not initialized!");
    }
    RMIServerIf sessionManager = null;
    try
    {
      if (roundRobin >= maxServer)
      {
        roundRobin = 0;
      }

      int start = roundRobin;
      do
      {
        Registry registry = (Registry) registries.get(roundRobin);
        if (registry == null)
        {
          registry =
            LocateRegistry.getRegistry((String) hosts
              .get(roundRobin), ((Integer) ports.get(roundRobin))
              .intValue());
          registries.set(roundRobin, registry);
        }
        if (registry != null)
        {
          try
          {
            sessionManager =
              (RMIServerIf) registry.lookup("RMIServer");
          }
          catch (RemoteException re)
          {
            // this server is unreachable, the next one is tried
          }
        }
        roundRobin++;
        if (roundRobin >= maxServer)
        {
          roundRobin = 0;
        }
      }
      while ((sessionManager == null) && (roundRobin != start));

      if (sessionManager == null)
      {
        throw new RMIClientException("No server found");
      }

      RMISessionIf remoteSession =
        sessionManager.getSession(user);
      if (remoteSession != null)
      {
        result = new RMIClient(user, remoteSession);
      }

    }
    catch (RemoteException re)
    {
      throw new RMIClientException(re.getMessage(), re);
    }
    catch (NotBoundException nbe)
    {
      throw new RMIClientException(nbe.getMessage(), nbe);
    }

    return result;
  }

  public static void initLogSystem(String level, String logFile)
  {
    LogUtil.init(level, logFile);
  }

  /**
   * Registers the servers given as "host:port" (an empty port selects the
   * default port) and creates the client cache. Timeouts are in seconds.
   */
  public static void initialize(String[] server, int invalidationTimeout, int lruTimeout, int sleepTime)
  {
    if ((server != null) && (server.length != 0))
    {
      maxServer = server.length;
      int port;
      for (int i = 0; i < maxServer; i++)
      {
        String[] parts = server[i].split(":", 2);
        if (parts[0].equals(""))
        {
          throw new IllegalArgumentException(
            "Hostname must not be empty");
        }
        port = RMIServerIf.DEFAULT_RMI_PORT;
        if ((parts.length > 1) && !parts[1].equals(""))
        {
          port = Integer.parseInt(parts[1]);
        }
        logger.info("Found host <" + parts[0] + ">, port <"
          + port + ">");
        hosts.add(parts[0]);
        ports.add(new Integer(port));
        registries.add(null);
      }
      cache = new UserRightsCache(lruTimeout*1000,invalidationTimeout*1000,sleepTime*1000);
      initialized = true;
    }
    else
    {
      throw new IllegalArgumentException(
        "At least one server must be defined");
    }
  }

  public static void shutdown()
  {
    cache.shutdown();
  }
  
  /**
   * Resolves an expression for the given user. If client caching is turned
   * on, the cache will be checked prior to contacting the server. If
   * Caching is turned off or on cache miss, a remote call to the server
   * will be made instead.
   *  
   */
  public boolean resolveExpr(String expression)
    throws RMIClientException, ParserException
  {
    boolean answer = false;
    try
    {

      if (cache != null)
      {
        try
        {
          answer = cache.getUserRight(user, expression);
        }
        catch (CacheFaultException e)
        {
          answer = remoteSession.resolveExpr(expression);
          cache.addUserRight(user, expression, answer);
        }
      }
      else
      {
        answer = remoteSession.resolveExpr(expression);
      }

    }
    catch (RemoteException re)
    {
      throw new RMIClientException(re.getMessage(), re);
    }

    return answer;
  }

}
