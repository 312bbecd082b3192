/*
 * Starts the in-memory directory and a server process on the LDAP configuration, rewritten to the
 * directory's port with shorter refresh, invalidation and sleep times, then checks user
 * validation, group and formula answers over TCP and RMI, recovery after the directory stops, and
 * an LdapResolver built directly from the rewritten configuration.
 * answersComeBackWhenTheDirectoryDoes stops and restarts the shared directory; its finally block
 * and the final wait leave the directory listening and the server reconnected for the other tests.
 */
package de.dalnenor.access.server.plugins.parser;

import static de.dalnenor.access.ServerProcess.GREETING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import de.dalnenor.access.ServerProcess;
import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.common.rmi.RMIClient;
import de.dalnenor.xmlconfig.Configuration;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server on the shipped LDAP configuration and directory, and the resolver's rules. */
public class LdapResolverTest {
  static InMemoryDirectoryServer directory;
  static ServerProcess server;

  @BeforeClass
  public static void setUp() throws Exception {
    directory = ServerProcess.directory();
    server = new ServerProcess("conf/ldap/AccessServer.xml", ServerProcess.freePort(),
      "localhost:10389", "localhost:" + directory.getListenPort(),
      "RefreshInterval=\"60000\"", "RefreshInterval=\"1000\"",
      "InvalidationTimeout=\"60\"", "InvalidationTimeout=\"1\"", "SleepTime=\"10\"", "SleepTime=\"1\"");
    RMIClient.initialize(new String[] {"localhost:" + server.rmiPort}, 0, 0, 1);
  }

  @AfterClass
  public static void tearDown() {
    server.close();
    directory.shutDown(true);
  }

  @Test
  public void onlyUsersOfTheDirectoryAreAccepted() throws Exception {
    // Alice is accepted despite the capital, while the unknown zed, the bare "*" and the
    // filter-shaped "alice)(uid=*" are each refused as invalid users.
    assertEquals(GREETING + "OK\n" + "ERROR 202: Invalid user ID\n".repeat(3) + "Closing connection\n",
      server.tcp("SETUSER=Alice", "SETUSER=zed", "SETUSER=*", "SETUSER=alice)(uid=*", "QUIT"));
    // An unknown user gets no session at all rather than one that fails later.
    assertNull(RMIClient.getSession("zed"));
    assertNotNull(RMIClient.getSession("alice"));
  }

  @Test
  public void groupsAndOperators() throws Exception {
    // dave is in staff and guests but not admins, so the seven answers alternate true and false,
    // and upper-case group names give the same sets as lower-case ones.
    assertEquals(GREETING + "OK\n" + "true\nOK\nfalse\nOK\n".repeat(3) + "true\nOK\nClosing connection\n",
      server.tcp("SETUSER=dave", "EXPR=staff", "EXPR=admins", "EXPR=STAFF & GUESTS",
        "EXPR=staff - guests", "EXPR=admins + guests", "EXPR=Admins & Staff",
        "EXPR=(admins + guests) & staff", "QUIT"));
  }

  @Test
  public void storedFormulas() throws Exception {
    // The circular formula is refused with ERROR 201 while the session stays open; "leads - staff
    // + everyone" is true for bob because the last operand adds everyone back.
    assertEquals(GREETING + "OK\nfalse\nOK\ntrue\nOK\n"
      + "ERROR 201: Expression <loop> can not be evaluated - Circular references found\n"
      + "OK\ntrue\nOK\ntrue\nOK\nClosing connection\n",
      server.tcp("SETUSER=dave", "EXPR=team", "EXPR=everyone", "EXPR=loop", "SETUSER=bob",
        "EXPR=team", "EXPR=leads - staff + everyone", "QUIT"));
  }

  @Test
  public void answersComeBackWhenTheDirectoryDoes() throws Exception {
    RMIClient session = RMIClient.getSession("bob");
    directory.shutDown(true);
    // The invalidation timeout was rewritten from 60 to 1, so after 1.5 s the next query has to go
    // to the stopped directory.
    Thread.sleep(1500); // until the server's cached answers (InvalidationTimeout 1 s) expired
    try {
      assertEquals("LDAP error: Context is invalid", assertThrows(ParserException.class,
        () -> session.resolveExpr("leads + admins")).getMessage());
    } finally {
      // Restarted even when the assertion fails, so the remaining tests find the directory
      // listening.
      directory.startListening();
    }
    // Polls for up to 40 s, since the server needs time to notice the directory is back.
    ServerProcess.await(() -> {
      try {
        return session.resolveExpr("leads + admins");
      } catch (ParserException e) {
        return false; // until the server has reconnected
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Test
  public void groupsFormulasUsersAndUnknownNames() throws Exception {
    LdapResolver resolver = new LdapResolver();
    // Loads the server's rewritten configuration, so this resolver uses the in-memory directory's
    // port.
    resolver.initialize(Configuration.load(server.dir + "/AccessServer.xml"));
    Parser parser = new Parser(resolver);
    assertEquals(new HashSet(Arrays.asList("alice", "bob")), parser.evaluateExpression("admins"));
    assertEquals(new HashSet(Arrays.asList("alice", "bob", "carol")), parser.evaluateExpression("team"));
    assertEquals(5, parser.evaluateExpression("everyone").size());
    // Evaluated for a user, the result contains that user when the user is a member of the
    // formula's set.
    assertTrue(parser.evaluateExpression("team", "carol").contains("carol"));
    assertFalse(parser.evaluateExpression("team", "dave").contains("dave"));
    ParserStack stack = new ParserStack();
    stack.push("nosuch");
    // Unlike the Parser, which treats an unknown name as itself, the resolver gives null in both
    // forms.
    assertNull(resolver.resolve(stack));
    assertNull(resolver.resolve(stack, "alice"));
    assertTrue(resolver.verifyUser("eve"));
    assertFalse(resolver.verifyUser("nosuch"));
    // Releases the resolver after its checks.
    resolver.shutdown();
  }
}
