/*
 * Checks the server's TCP protocol on the shipped configuration: the HELP text, the error codes
 * for a missing user, an unparseable expression, malformed commands and unknown commands, and that
 * SHUTDOWN ends the process both after an RMI session has been served and when the RMI registry
 * could not start.
 */
package de.dalnenor.access.server.plugins.server;

import static de.dalnenor.access.ServerProcess.GREETING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalnenor.access.ServerProcess;
import de.dalnenor.access.common.rmi.RMIClient;

import java.net.ServerSocket;

import org.junit.Test;

public class TcpServerTest {
  @Test
  public void everyCommandAnswersAsDocumented() throws Exception {
    try (ServerProcess server = new ServerProcess("conf/AccessServer.xml", ServerProcess.freePort())) {
      // EXPR before SETUSER gives error 200; both "EXPR=" with nothing after it and "EXPR admins"
      // without "=" give error 101; FOO gives error 100.
      assertEquals(GREETING + "HELP - This help\nQUIT - Close connection\n"
        + "SETUSER=<user> - Set user for expressions\nEXPR=<expression> - Evaluate expression\nOK\n"
        + "ERROR 200: No user set\nOK\ntrue\nOK\nfalse\nOK\n"
        + "ERROR 201: Expression <admins & (staff> can not be evaluated - Matching brace not found"
        + " near position 9 in <admins & (staff>\nERROR 101: Syntax error\nERROR 101: Syntax error\n"
        + "ERROR 100: Unknown command\nClosing connection\n",
        server.tcp("HELP", "EXPR=admins", "SETUSER=carol", "EXPR=staff - guests", "EXPR=admins",
          "EXPR=admins & (staff", "EXPR=", "EXPR admins", "FOO", "QUIT"));
    }
  }

  @Test
  public void shutdownEndsTheProcessAlsoAfterAnRmiSession() throws Exception {
    try (ServerProcess server = new ServerProcess("conf/AccessServer.xml", ServerProcess.freePort())) {
      // The first server is down, so the session comes from the second.
      String down = "localhost:" + ServerProcess.freePort();
      RMIClient.initialize(new String[] {down, "localhost:" + server.rmiPort}, 60, 60, 10);
      assertTrue(RMIClient.getSession("alice").resolveExpr("admins"));
      assertEquals(GREETING + "Closing connection and shutting down\n", server.tcp("SHUTDOWN"));
      assertTrue(server.exits());
    }
    // The open socket keeps the port taken, so the registry fails, but connections to it still
    // succeed, which lets the ServerProcess constructor's wait for both ports finish.
    try (ServerSocket taken = new ServerSocket(0); // no registry can start on this port
        ServerProcess server = new ServerProcess("conf/AccessServer.xml", taken.getLocalPort())) {
      ServerProcess.await(() -> server.log().contains("Error while starting RMI registry"));
      // Without a registry the TCP side still answers, and SHUTDOWN still ends the process.
      assertEquals(GREETING + "Closing connection and shutting down\n", server.tcp("SHUTDOWN"));
      assertTrue(server.exits());
    }
  }
}
