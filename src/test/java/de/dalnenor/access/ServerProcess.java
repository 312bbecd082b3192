package de.dalnenor.access;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The AccessServer as a user runs it: a child JVM started in a temporary folder that holds its
 * AccessServer.xml, a copy of a shipped configuration with free ports and test paths.
 */
public class ServerProcess implements AutoCloseable {
  public static final String GREETING = "iiitAccessServer - For help send command \"HELP\"\nOK\n";
  public final File dir;
  public final int tcpPort = freePort();
  public final int rmiPort;
  public final Process process;

  /** replacements: pairs of text in the shipped file and its replacement. */
  public ServerProcess(String shippedConfig, int rmiPort, String... replacements) throws Exception {
    this.rmiPort = rmiPort;
    dir = Files.createTempDirectory("accessserver").toFile();
    String xml = read(new File(shippedConfig)).replace("54321", "" + tcpPort)
      .replace("54322", "" + rmiPort).replace("\"conf/", "\"" + new File("conf").getAbsolutePath() + "/");
    for (int i = 0; i < replacements.length; i += 2)
      xml = xml.replace(replacements[i], replacements[i + 1]);
    Files.write(new File(dir, "AccessServer.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    process = java(dir, "de.dalnenor.access.server.AccessServer");
    await(() -> {
      try (Socket tcp = new Socket("localhost", tcpPort); Socket rmi = new Socket("localhost", rmiPort)) {
        return true;
      } catch (IOException e) {
        if (!process.isAlive())
          throw new IllegalStateException("Server ended: " + log());
        return false;
      }
    });
  }

  public static int freePort() {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A Java program on the test class path, run in dir, its output in dir/mainClass.log. */
  public static Process java(File dir, String mainClass, String... args) throws IOException {
    List<String> cmd = new ArrayList<>(Arrays.asList(
      new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
      System.getProperty("java.class.path"), "-Djava.rmi.server.hostname=localhost", mainClass));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
      .redirectOutput(new File(dir, mainClass + ".log")).start();
  }

  public static String read(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  /** Polls for up to 40 s. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean(); Thread.sleep(200))
      if (System.currentTimeMillis() > end)
        throw new AssertionError("Condition not met in time");
  }

  /** The conf/ldap directory on a free loopback port. */
  public static InMemoryDirectoryServer directory() throws Exception {
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=org");
    cfg.setSchema(null); // as InMemoryDirectoryServerTool serves it, without schema checks
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
      InetAddress.getLoopbackAddress(), freePort(), null));
    InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
    ds.importFromLDIF(true, "conf/ldap/directory.ldif");
    ds.startListening();
    return ds;
  }

  /** Sends the lines over TCP and returns every line of the answer, until the server closes. */
  public String tcp(String... lines) throws IOException {
    try (Socket s = new Socket("localhost", tcpPort)) {
      s.setSoTimeout(30000);
      PrintStream out = new PrintStream(s.getOutputStream(), true);
      for (String line : lines)
        out.println(line);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      StringBuilder answer = new StringBuilder();
      for (String line = in.readLine(); line != null; line = in.readLine())
        answer.append(line).append('\n');
      return answer.toString();
    }
  }

  public String log() {
    return read(new File(dir, "de.dalnenor.access.server.AccessServer.log"));
  }

  public boolean exits() throws InterruptedException {
    return process.waitFor(30, TimeUnit.SECONDS);
  }

  public void close() {
    process.destroyForcibly();
  }
}
