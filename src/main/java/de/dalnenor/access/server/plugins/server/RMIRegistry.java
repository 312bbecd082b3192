/*
 * Hosts an RMI registry inside the server process and publishes one RMIServer object in it under
 * the name "RMIServer". initialize must run before start, because start creates the registry on
 * the port read there. shutdown undoes start by removing the binding and unexporting both the
 * registry and the server object.
 */
package de.dalnenor.access.server.plugins.server;

import de.dalnenor.access.common.api.RMIServerIf;
import de.dalnenor.access.common.rmi.RMIServer;
import de.dalnenor.access.server.api.ThreadPluginIf;
import de.dalnenor.xmlconfig.Configuration;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

public class RMIRegistry
  implements ThreadPluginIf
{
  private static final String vcid = "$Id: RMIRegistry.java,v 1.7 2003/04/13 21:14:56 devel Exp $";
  private Logger logger = Logger.getLogger(getClass());

  private static final String PORT = "Port";

  private Registry registry = null;
  private RMIServer server = null;
  private int port;

  public RMIRegistry() throws RemoteException
  {
    this.logger.info("RMIRegistry intantiated.");
  }

  public void initialize(Configuration config)
  {
    // Falls back to RMIServerIf.DEFAULT_RMI_PORT when the configuration has no Port attribute.
    this.port = config.getIntAttribute(PORT, RMIServerIf.DEFAULT_RMI_PORT);
    this.logger.info("RMIRegistry configured on port <" + this.port + ">.");
  }

  public void shutdown()
  {
    try {
      // The registry is null when start could not create it.
      if (this.registry != null) {
        this.registry.unbind("RMIServer");
        // With force set to true, the object is unexported even while calls to it are still in
        // progress.
        UnicastRemoteObject.unexportObject(this.registry, true);
      }
      // This is checked apart from the registry because start may have built the server before
      // registry creation failed, which leaves the server set and the registry null.
      if (this.server != null) {
        UnicastRemoteObject.unexportObject(this.server, true);
      }
    } catch (RemoteException re) {
      this.logger.fatal("Error while shutting down", re);
    } catch (NotBoundException nbe) {
      this.logger.fatal("Error while shutting down", nbe);
    }
  }

  public void start()
  {
    this.logger.info("Starting RMI registry on <" + this.port + ">.");

    try { this.server = new RMIServer();
      this.registry = LocateRegistry.createRegistry(this.port);
      // rebind replaces any object already bound under this name instead of failing as bind would.
      this.registry.rebind("RMIServer", this.server);
      this.logger.info("RMI: RMIServer successfully registered.");
    } catch (RemoteException re) {
      this.logger.fatal("Error while starting RMI registry", re);
    }
  }
}
