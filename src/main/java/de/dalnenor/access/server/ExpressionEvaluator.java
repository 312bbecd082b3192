/*
 * Decides whether a user satisfies an access expression by asking the cache plugin first. On a
 * miss, signalled by CacheFaultException, it evaluates the expression with its own Parser. The
 * user counts as allowed when the resulting set contains the user id, and that answer is stored
 * back into the cache.
 */
package de.dalnenor.access.server;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.api.CachePluginIf;
import de.dalnenor.access.server.plugins.parser.Parser;
import de.dalnenor.cache.CacheFaultException;

import java.util.Set;

public class ExpressionEvaluator {
    private final static String vcid = "$Id: ExpressionEvaluator.java,v 1.5 2003/04/13 21:09:56 maintainer Exp $";

    /**
     * Shared by all instances; each construction tries to fetch it again while it is still null.
     */
    private static CachePluginIf cache = null;
    private Parser parser;

    {
        parser = new Parser();
    }

    public ExpressionEvaluator() {
        if (cache == null)
            cache = AccessServer.getCachePlugin();
    }

    public boolean evaluateExpression(String userId, String expression)
            throws ParserException {
        boolean answer = false;
        if (cache != null) {
            try {
                answer = cache.getUserRight(userId, expression);
            } catch (CacheFaultException cfe) {
                Set s = parser.evaluateExpression(expression, userId);
                answer = (s != null) && s.contains(userId);
                cache.addUserRight(userId, expression, answer);
            }
        } else {
            Set s = parser.evaluateExpression(expression, userId);
            answer = (s != null) && s.contains(userId);
        }
        return answer;
    }
}
