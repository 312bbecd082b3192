package de.dalnenor.access.common.rmi;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.common.api.RMISessionIf;
import de.dalnenor.access.server.ExpressionEvaluator;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

/**
 * Server implementation that actually resolves an Expression for a given
 * user.
 * 
 * </P>
 */

public class RMISession
  extends UnicastRemoteObject
  implements RMISessionIf
{
  private static final String vcid =
    "$Id: RMISession.java,v 1.7 2003/04/13 21:13:38 devuser Exp $";

  private Logger              logger = Logger.getLogger(getClass());

  private boolean             verifyUser = true;
  private String              user = null;

  private ExpressionEvaluator evaluator = new ExpressionEvaluator();

  /**
   * Constructs a new RMISession for the given user.
   * 
   * @exception RemoteException
   */
  public RMISession(String user)
    throws RemoteException
  {

    this.user = user;

  }

  /**
   * Evaluates the expression for the user of this session.
   * 
   * @return The result of the evaluation.
   */
  public boolean resolveExpr(String expr)
    throws RemoteException, ParserException
  {
    boolean answer = false;
    logger.info("Evaluating <" + expr + "> for user <" + user + ">");
    long t = System.currentTimeMillis();
    answer = evaluator.evaluateExpression(user, expr);
    t = System.currentTimeMillis() - t;
    logger.info("Answer = <" + answer + ">, ellapsed Time = " + t + "ms");
    
    return answer;
  }

}
