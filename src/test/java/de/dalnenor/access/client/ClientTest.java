/*
 * Starts one server process with the shipped configuration on the default RMI port for the whole
 * class, then checks the RMI client library, the SimpleClient console program and ShutDown against
 * it. setUp calls RMIClient.initialize only after the ServerProcess constructor has seen both
 * ports accept connections, so every getSession in the tests reaches a running server.
 * shutDownStopsTheServer starts two servers of its own, so stopping them leaves the shared one
 * running for the other tests.
 */
package de.dalnenor.access.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.dalnenor.access.ServerProcess;
import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.common.api.RMIServerIf;
import de.dalnenor.access.common.rmi.RMIClient;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RMIClient, SimpleClient and ShutDown against servers with the shipped configuration. */
public class ClientTest {
  static ServerProcess server;

  @BeforeClass
  public static void setUp() throws Exception {
    // SimpleClient always asks the default port
    server = new ServerProcess("conf/AccessServer.xml", RMIServerIf.DEFAULT_RMI_PORT);
    // A host with an empty port after the colon is accepted here, while an empty host is refused,
    // as initializeRefusesEmptyHostsAndLists shows.
    RMIClient.initialize(new String[] {"localhost:"}, 60, 60, 10);
  }

  @AfterClass
  public static void tearDown() {
    server.close();
  }

  @Test
  public void rmiSessionsAnswerLikeTcpAndCacheRepeatedExpressions() throws Exception {
    RMIClient client = RMIClient.getSession("carol");
    assertTrue(client.resolveExpr("staff - guests"));
    assertFalse(client.resolveExpr("admins"));
    assertFalse(client.resolveExpr("admins"));
    assertThrows(ParserException.class, () -> client.resolveExpr("admins & (staff"));
    // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
    // counts the matches: "xAyA" split on "A" gives x, y and "", so 3 - 1 = 2. Exactly one match
    // for two admins queries means the second answer did not reach the evaluator.
    assertEquals(1, server.log().split("Evaluating <admins> for user <carol>", -1).length - 1);
    // The same user and expressions over TCP must give the same true and false answers as the RMI
    // session above.
    assertTrue(server.tcp("SETUSER=carol", "EXPR=staff - guests", "EXPR=admins", "QUIT")
      .endsWith("OK\ntrue\nOK\nfalse\nOK\nClosing connection\n"));
  }

  @Test
  public void initializeRefusesEmptyHostsAndLists() {
    assertEquals("Hostname must not be empty", assertThrows(IllegalArgumentException.class,
      () -> RMIClient.initialize(new String[] {":54322"}, 1, 1, 1)).getMessage());
    assertEquals("At least one server must be defined", assertThrows(IllegalArgumentException.class,
      () -> RMIClient.initialize(new String[0], 1, 1, 1)).getMessage());
  }

  @Test
  public void simpleClientRunsItsCommands() throws Exception {
    Process p = ServerProcess.java(server.dir, "de.dalnenor.access.client.SimpleClient");
    try (OutputStream in = p.getOutputStream()) {
      // The bare "expr" must fail for its missing argument and "foo" must be unknown; closing the
      // stream after the write ends the client's input once quit has been read.
      in.write("setuser alice\nexpr admins & staff\nexpr\nexpr guests\nfoo\nquit\n".getBytes());
    }
    assertEquals(0, p.waitFor());
    String out = ServerProcess.read(new File(server.dir, "de.dalnenor.access.client.SimpleClient.log"));
    // The (?s) flag lets "." span newlines, so the greeting and prompts before the first result
    // may be anything.
    assertTrue(out, out.matches("(?s).*Result = <true>.*Command > Syntax error: at least 1 Argument"
      + " expected.\nCommand > .*Result = <false>\nCommand > Unknown command <foo>\n"
      + "Command > Finished.\n"));
    Process eof = ServerProcess.java(server.dir, "de.dalnenor.access.client.SimpleClient");
    eof.getOutputStream().close(); // end of input ends it as quit does
    // The result is taken before destroyForcibly, so a client that hangs on end of input fails the
    // assertion instead of outliving the test.
    boolean ended = eof.waitFor(30, TimeUnit.SECONDS);
    eof.destroyForcibly();
    assertTrue(ended);
  }

  @Test
  public void shutDownStopsTheServer() throws Exception {
    // Two extra servers on free RMI ports keep the shared server on the default port out of this
    // test.
    try (ServerProcess a = new ServerProcess("conf/AccessServer.xml", ServerProcess.freePort());
        ServerProcess b = new ServerProcess("conf/AccessServer.xml", ServerProcess.freePort())) {
      // ShutDown takes the port either as a separate argument after -p or joined to it, as the
      // next call shows.
      ShutDown.main(new String[] {"-p", "" + a.rmiPort});
      ShutDown.main(new String[] {"-p" + b.rmiPort});
      assertTrue(a.exits());
      assertTrue(b.exits());
    }
  }
}
