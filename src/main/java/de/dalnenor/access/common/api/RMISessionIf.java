package de.dalnenor.access.common.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface definition of RMISession.
 * 
 * </P>
 */

public interface RMISessionIf
  extends Remote
{
  /**
   * Resolves an Expression
   * 
   * @param expr The Expression to be resolved
   */
  public boolean resolveExpr(String expr)
    throws RemoteException, ParserException;

}
