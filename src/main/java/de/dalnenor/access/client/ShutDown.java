/*
 * Sends a shutdown request to the object bound as "RMIServer" in the RMI registry on localhost,
 * and prints how long each step took: getting the registry, looking up the object, and the
 * shutdown call. processCmdLine runs first because it sets the static port that main uses. Without
 * "-p" the port stays at the interface's default. Any exception is printed with its stack trace
 * and is not rethrown.
 */
package de.dalnenor.access.client;

import de.dalnenor.access.common.api.RMIServerIf;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * This class sends a shutDown command to a running AccessServer.
 * 
 * </P>
 */

public class ShutDown
{
  private static final String vcid =
    "$Id: ShutDown.java,v 1.6 2003/04/13 21:13:38 devuser Exp $";

  private static final int        DEFAULT_PORT = RMIServerIf.DEFAULT_RMI_PORT;
  private static int              port         = DEFAULT_PORT;

  /**
   * Takes the port from "-p 1099" or "-p1099". If the option is given more than once, the last one
   * wins, and a trailing "-p" with no value is ignored. A non-numeric value throws
   * NumberFormatException out of main.
   */
  private static void processCmdLine(String[] args)
  {
    String portString = null;
    for (int i = 0; i < args.length; i++)
    {
      String a = args[i];
      if (a.equals("-p"))
      {
        i++;
        if (i < args.length)
        {
          portString = args[i];
        }
      }
      else if (a.startsWith("-p"))
      {
        portString = a.substring(2);
      }
    }
    if (portString != null)
    {
      port = Integer.parseInt(portString);
    }
  }

  public static void main(String[] args)
  {
    processCmdLine(args);

    Registry registry;
    RMIServerIf sessionManager;
    long t = System.currentTimeMillis();
    try
    {
      // locate the registry and the session manager on the local host
      t = System.currentTimeMillis();
      registry = LocateRegistry.getRegistry("localhost", port);
      t = System.currentTimeMillis() - t;
      System.out.println("Got remote registry within " + t + " ms");

      t = System.currentTimeMillis();
      sessionManager = (RMIServerIf) registry.lookup("RMIServer");
      t = System.currentTimeMillis() - t;
      System.out.println("Got remote object within " + t + " ms");

      t = System.currentTimeMillis();
      sessionManager.serverShutdown();
      t = System.currentTimeMillis() - t;
      System.out.println("Remote shutdown request done within " + t + " ms");

    }
    catch (Exception e)
    {
      // t still holds the start time of the step that failed, so this prints that step's duration,
      // not the total.
      t = System.currentTimeMillis() - t;
      e.printStackTrace();
      System.out.println("Request aborted after " + t + " ms");
    }
  }
}
