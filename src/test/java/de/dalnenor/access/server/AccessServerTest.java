/*
 * Runs the server as a child process twice: once with the shipped configuration, where one TCP
 * session must get exactly the greeting and the answers to its commands, and once in an empty
 * temporary folder, where it must report the search path for its configuration and exit with
 * status 0.
 */
package de.dalnenor.access.server;

import static de.dalnenor.access.ServerProcess.GREETING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalnenor.access.ServerProcess;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AccessServerTest {
  @Test
  public void startsWithTheShippedConfigurationAndAnswers() throws Exception {
    try (ServerProcess server = new ServerProcess("conf/AccessServer.xml", ServerProcess.freePort())) {
      assertEquals(GREETING + "OK\ntrue\nOK\nClosing connection\n",
        server.tcp("SETUSER=alice", "EXPR=admins", "QUIT"));
    }
  }

  @Test
  public void withoutConfigurationPrintsTheSearchPath() throws Exception {
    File dir = Files.createTempDirectory("noconfig").toFile();
    Process p = ServerProcess.java(dir, "de.dalnenor.access.server.AccessServer");
    assertEquals(0, p.waitFor());
    String out = ServerProcess.read(new File(dir, "de.dalnenor.access.server.AccessServer.log"));
    // The search path in the message is a colon-separated list that starts with the working
    // directory.
    assertTrue(out, out.startsWith("File <AccessServer.xml> not found in <.:"));
    assertTrue(out, out.endsWith("No configuration read\n"));
  }
}
