/*
 * Runs a line-based TCP command server. One listener thread accepts connections and starts a
 * TcpHandler thread for each socket. Each handler parses request lines with a regular expression
 * and answers with a result, then OK or an ERROR code. A client sets a user with SETUSER, which
 * may be checked through the resolver plugin, and then sends EXPR lines that are evaluated for
 * that user. The shared handlers list lets shutdown close every live connection. initialize must
 * run before the thread starts, since it supplies the port, the verification flag and the
 * resolver.
 */
package de.dalnenor.access.server.plugins.server;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.ExpressionEvaluator;
import de.dalnenor.access.server.api.ResolverPluginIf;
import de.dalnenor.access.server.api.ThreadPluginIf;
import de.dalnenor.xmlconfig.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TcpServer
  extends Thread
  implements ThreadPluginIf
{
  private static final String vcid = "$Id: TcpServer.java,v 1.14 2003/04/14 20:41:41 devel Exp $";

  private static final String PORT = "Port";

  /**
   * Used when the configuration has no Port attribute.
   */
  private static final int DEFAULT_PORT = 54321;

  private int port;

  private Logger logger = Logger.getLogger(getClass());

  private boolean running = true;
  /**
   * Holds the live TcpHandler objects: each one adds itself when constructed and removes itself
   * when its run ends.
   */
  private Vector handlers = new Vector();

  private ServerSocket listen = null;

  private boolean verifyUser = true;
  private ResolverPluginIf resolver = null;

  public TcpServer() {
    setName("TcpServer");
    this.logger.info("TcpServer intantiated.");
  }

  public void initialize(Configuration config)
  {
    this.port = config.getIntAttribute(PORT, DEFAULT_PORT);
    this.verifyUser = AccessServer.getVerifyUser();
    this.resolver = AccessServer.getResolverPlugin();
    this.logger.info("TcpServer configured on port <" + this.port + ">.");
  }

  public void run()
  {
    try {
      this.logger.info("Starting TcpServer on port " + this.port);
      this.listen = new ServerSocket(this.port);
      while (this.running) {
        // The handler starts its own thread in its constructor, so the loop goes straight back to
        // accept.
        new TcpHandler(this.listen.accept());
      }
    } catch (IOException e) {
      // After shutdown has cleared running and closed the listener, accept fails with an
      // IOException. The flag keeps that expected failure out of the error log.
      if (this.running) this.logger.error("Socket error on port " + this.port, e);
    }
  }

  public void shutdown()
  {
    this.running = false;
    try {
      this.listen.close();
    }
    catch (IOException ioe) {}
    interrupt();

    // A copy, because each handler removes itself from the list when it ends.
    Enumeration enumeration = new Vector(this.handlers).elements();
    while (enumeration.hasMoreElements()) {
      ((TcpHandler)enumeration.nextElement()).shutdown();
    }
  }


  /**
   * Serves one client connection on its own thread. The selected user, the case flag and the
   * expression evaluator belong to this connection, and the user stays unset until a SETUSER
   * succeeds.
   */
  public class TcpHandler
    extends Thread
  {
    private static final String vcid = "$Id: TcpServer.java,v 1.14 2003/04/14 20:41:41 devel Exp $";

    private Socket socket = null;
    private Logger logger = Logger.getLogger(getClass());
    private ExpressionEvaluator evaluator = new ExpressionEvaluator();
    private String user = null;
    private boolean localHostFlag = false;
    private boolean running = true;
    private boolean ignoreCase = false;

    private TcpHandler() {}

    public TcpHandler(Socket s) {
      this.socket = s;

      setName("TcpHandler-" + this.socket.getPort());
      // Listed before it starts, so that it can't remove itself before it is added.
      TcpServer.this.handlers.add(this);
      start();
    }

    /**
     * Closing the socket makes the blocking readLine in run throw, which ends the loop. Because
     * running is already false, that exception is not logged.
     */
    protected void shutdown() {
      this.running = false;
      try {
        this.socket.close();
      }
      catch (IOException ioe) {}
      interrupt();
    }

    private Pattern pCommandLine = null;

    /**
     * Handles one request line and writes the response to os. It returns false when the connection
     * should close (QUIT or SHUTDOWN) and true otherwise.
     */
    private boolean processLine(PrintStream os, String commandLine)
    {
      boolean result = true;
      Matcher mCommandLine = this.pCommandLine.matcher(commandLine);
      if (!mCommandLine.find()) {
        os.println("ERROR 100: Unknown command");
      } else {
        int count = mCommandLine.groupCount();
        if (count == 3) {
          String cmd = mCommandLine.group(1).trim();
          String operator = mCommandLine.group(2);
          // For example, "SETUSER = alice " gives cmd SETUSER, operator "=" and argument "alice",
          // while "HELP" gives an empty operator and an empty argument.
          String argument = mCommandLine.group(3).trim();

          // Only the argument is lowercased, so user IDs and expressions reach the resolver and
          // evaluator in lower case. Command words stay case-insensitive through equalsIgnoreCase.
          if (this.ignoreCase) argument = argument.toLowerCase();

          if ((operator.equals("")) && (argument.equals(""))) {
            if (cmd.equalsIgnoreCase("HELP")) {
              os.println("HELP - This help");
              os.println("QUIT - Close connection");
              os.println("SETUSER=<user> - Set user for expressions");
              os.println("EXPR=<expression> - Evaluate expression");
              os.println("OK");
            }
            else if (cmd.equalsIgnoreCase("QUIT")) {
              os.println("Closing connection");
              result = false;
            }
            else if ((this.localHostFlag) && (cmd.equalsIgnoreCase("SHUTDOWN"))) {
              os.println("Closing connection and shutting down");
              this.logger.info("Shutdown command recognized");
              AccessServer.shutDown();
              result = false;
            }
            else {
              os.println("ERROR 100: Unknown command");
            }
          } else if (!operator.equals("=")) {
            os.println("ERROR 101: Syntax error");
          } else if ((operator.equals("=")) && (argument.equals(""))) {
            os.println("ERROR 101: Syntax error");
          } else {
            // An argument that contains a space is not taken as a user: "SETUSER=a b" falls
            // through to the last branch and gets ERROR 100.
            if ((cmd.equalsIgnoreCase("SETUSER")) && (argument.indexOf(" ") == -1)) {
              boolean flag = true;
              // Without verification, any argument that has no space is accepted as the user.
              if (TcpServer.this.verifyUser) {
                long t = System.currentTimeMillis();
                flag = TcpServer.this.resolver.verifyUser(argument);
                t = System.currentTimeMillis() - t;
                this.logger.info("User <" + argument + "> verified, ellapsed Time = " + t + "ms");
              }

              if (flag) {
                this.user = argument;
                this.logger.info("Setting user = <" + argument + ">");
                os.println("OK");
              } else {
                // A failed SETUSER clears any earlier user, so later EXPR lines get ERROR 200
                // until a valid user is set.
                this.user = null;
                this.logger.error("Invalid user ID = <" + argument + ">");
                os.println("ERROR 202: Invalid user ID");
              }
            } else if (cmd.equalsIgnoreCase("EXPR")) {
              if (this.user == null) {
                this.logger.error("No user set");
                os.println("ERROR 200: No user set");
              } else {
                this.logger.info("Evaluating <" + argument + "> for user <" + this.user + ">");
                long t = System.currentTimeMillis();
                try {
                  boolean answer = this.evaluator.evaluateExpression(this.user, argument);
                  t = System.currentTimeMillis() - t;
                  os.println(answer);
                  os.println("OK");
                  this.logger.info("Answer = <" + answer + ">, ellapsed Time = " + t + "ms");
                }
                catch (ParserException pe) {
                  this.logger.error("Error while parsing expression <" + argument + ">", pe);
                  os.println("ERROR 201: Expression <" + argument + "> can not be evaluated - " + pe.getMessage());
                }
              }
            }
            else {
              os.println("ERROR 100: Unknown command");
            }
          }
        } else {
          os.println("ERROR 101: Syntax error");
        }
      }
      return result;
    }

    /**
     * Sends a greeting plus OK, then reads lines until end of stream, QUIT, SHUTDOWN or
     * shutdown(). After that it closes the streams and the socket and removes itself from the
     * handlers list.
     */
    public void run()
    {
      this.ignoreCase = AccessServer.getIgnoreCase();
      // groups: command word, optional '=', argument
      this.pCommandLine = Pattern.compile("^\\s*([a-zA-Z0-9]+)\\s*(=?)\\s*(.*)\\s*$");

      InetAddress inetAdr = this.socket.getInetAddress();
      String ipAddr = inetAdr.getHostAddress();
      int port = this.socket.getPort();
      this.logger.info("Connection opened from " + ipAddr + " (" + inetAdr.getCanonicalHostName() + ") port " + port);

      if ((ipAddr.equals("0:0:0:0:0:0:0:1")) || (ipAddr.equals("127.0.0.1"))) {
        this.logger.info("Connection from localhost recognized");
        this.localHostFlag = true;
      }
      try
      {
        BufferedReader is = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));

        PrintStream os = new PrintStream(this.socket.getOutputStream());
        os.println("iiitAccessServer - For help send command \"HELP\"");
        os.println("OK");

        while (this.running) {
          String request = is.readLine();
          if (request == null) {
            this.running = false;
          } else {
            // The && short-circuits, so once shutdown has cleared running, a line already read is
            // not processed.
            this.running = this.running && processLine(os, request);
          }
        }
        this.logger.info("Connection to " + ipAddr + " port " + port + " closed.");
        is.close();
        os.close();
        this.socket.close();
      } catch (IOException e) {
        if (this.running) this.logger.error("IO exception caught while listening to " + ipAddr + " port " + port, e);
        try {
          this.socket.close();
        } catch (IOException ie) {}
      }
      // Reached after both a normal end and an IOException, so in either case the handler leaves
      // the list.
      TcpServer.this.handlers.remove(this);
    }
  }
}
