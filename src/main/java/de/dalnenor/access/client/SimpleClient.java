/*
 * Console client that points RMIClient at one server on localhost, then reads commands from
 * standard input until "quit" or end of input. "setuser NAME" opens a session and makes it the
 * current client. "expr ..." evaluates the rest of the line through that client and prints the
 * boolean result with its round-trip time. RMIClient.shutdown runs once the loop ends, whichever
 * way it ends.
 */
package de.dalnenor.access.client;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.common.api.RMIClientException;
import de.dalnenor.access.common.rmi.RMIClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This class demonstrates simple application use. It instantiates an RMIClient
 * and invokes some of its methods.
 * 
 * </P>
 */

public class SimpleClient
{
  private static final String vcid =
    "$Id: SimpleClient.java,v 1.8 2003/04/13 21:13:38 devuser Exp $";

  private SimpleClient()
  {}

  /**
   * Rebuilds the expression from every token after the command word. For example, "expr a and b"
   * sends "a and b". With only the command word, nothing is sent.
   */
  private static void expr(RMIClient client, String[] parts)
  {
    if (parts.length >= 2)
    {
      String expr = parts[1];
      for (int i = 2; i < parts.length; i++)
      {
        expr = expr + ' ' + parts[i];
      }
      try
      {
        long t = System.currentTimeMillis();
        boolean result = client.resolveExpr(expr);
        t = System.currentTimeMillis() - t;
        System.out.println("Remote request done within " + t
          + " ms, Result = <" + result + ">");
      }
      catch (RMIClientException rce)
      {
        System.out
          .println("Client error while sending request");
        rce.printStackTrace();
      }
      catch (ParserException rpe)
      {
        System.out.println("Parser error");
        rpe.printStackTrace();
      }
    }
    else
    {
      System.out.println("Syntax error: at least 1 Argument expected.");
    }
  }



  public static void main(String[] args)
  {
    String[] server = {"localhost:54322"};
    RMIClient.initLogSystem("INFO", null);
    // RMIClient.initialize takes these in seconds and in the order invalidation, LRU, sleep: 1800
    // s is 30 minutes for both timeouts, plus a 10 s sleep.
    RMIClient.initialize(server, 1800, 1800, 10);

    InputStreamReader isr = new InputStreamReader(System.in);
    BufferedReader br = new BufferedReader(isr);
    RMIClient client = null;            
    boolean loop = true;
    while (loop)
    {
      try
      {
        System.out.flush();
        System.out.print("Command > ");
        String line = br.readLine();
        if (line == null)
        {
          break;
        }
        line = line.trim();
        if (!line.equals(""))
        {
          // The line was trimmed and is not empty, so parts[0] is always a non-empty command word.
          String[] parts = line.split("\\s");
          if (parts[0].equalsIgnoreCase("setuser"))
          {
            // A user the server rejects yields null here, which replaces any session set before. A
            // later "expr" then has no usable client.
            client  = RMIClient.getSession(parts[1]);
            if (client == null)
            {
              System.out.println("Unknown user <" + parts[1] + ">");
            }
          }
          else if (parts[0].equalsIgnoreCase("expr"))
          {
            expr(client, parts);
          }
          else if (parts[0].equalsIgnoreCase("quit"))
          {
            loop = false;
          }
          else            
          {
            System.out.println("Unknown command <" + parts[0] + ">");
          }
        }
      }
      catch (Exception e)
      {
        // Errors are printed and the loop goes on. This covers "setuser" with no name (array index
        // out of range) and "expr" without a session.
        e.printStackTrace(System.err);
      }
    }
    RMIClient.shutdown();
    System.out.println("Finished.");
  }

}
