/*
 * Builds a PropertyFileResolver from a properties file written to a temporary folder, where each
 * key is either a member list or a formula over other keys, and checks the Parser's results for
 * lists, formulas, operator precedence and braces, its error messages with positions, circular
 * references and names that are no key. setUp builds the shared parser once; the last test sets a
 * static AccessServer flag and builds its own resolver.
 */
package de.dalnenor.access.server.plugins.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.xmlconfig.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The expression parser over the groups of a PropertyFileResolver. */
public class ExpressionRulesTest {
  static PropertyFileResolver resolver;
  static Parser parser;

  static PropertyFileResolver resolver(String properties) throws Exception {
    File dir = Files.createTempDirectory("expressions").toFile();
    Files.write(new File(dir, "groups.properties").toPath(), properties.getBytes());
    File xml = new File(dir, "config.xml");
    // The plugin configuration only points FileName at the properties file beside it.
    Files.write(xml.toPath(), ("<PluginConfig FileName=\"" + dir + "/groups.properties\"/>").getBytes());
    PropertyFileResolver resolver = new PropertyFileResolver();
    resolver.initialize(Configuration.load(xml.getPath()));
    return resolver;
  }

  @BeforeClass
  public static void setUp() throws Exception {
    // With a = {u1,u2,u3}, b = {u2,u3,u4} and c = {u3,u5}, f is a & b - c = {u2,u3} - {u3,u5} =
    // {u2}; self refers to itself and x and y refer to each other.
    parser = new Parser(resolver = resolver("a = u1, u2, u3\nb = u2, u3, u4\nc = u3, u5\n"
      + "f = a & b - c\ng = f + c\nself = self + a\nx = y + a\ny = x + b\n"));
  }

  static Set set(String... members) {
    return new HashSet(Arrays.asList(members));
  }

  static void assertError(String expression, String message) {
    try {
      // The expression is evaluated for user u1; every case here must throw instead of returning.
      parser.evaluateExpression(expression, "u1");
      fail(expression);
    } catch (ParserException pe) {
      assertEquals(message, pe.getMessage());
    }
  }

  @Test
  public void listsAndFormulas() throws Exception {
    assertEquals(set("u1", "u2", "u3"), parser.evaluateExpression("a"));
    assertEquals(set("u2"), parser.evaluateExpression("f"));
    // g = f + c = {u2} + {u3,u5}; the second argument names the user the expression is evaluated
    // for.
    assertEquals(set("u2", "u3", "u5"), parser.evaluateExpression("g", "u2"));
  }

  @Test
  public void operatorsAndPrecedence() throws Exception {
    assertEquals(set("u1", "u2", "u3", "u4"), parser.evaluateExpression("a + b"));
    assertEquals(set("u1"), parser.evaluateExpression("a - b"));
    assertEquals(set("u2", "u3"), parser.evaluateExpression("a&b"));
    // & binds tighter than + and -, which go from left to right
    assertEquals(set("u2", "u3", "u5"), parser.evaluateExpression("c + a & b"));
    // (a - b) + c = {u1} + {u3,u5}; grouping from the right would give a - (b + c) = {u1}.
    assertEquals(set("u1", "u3", "u5"), parser.evaluateExpression("a - b + c"));
  }

  @Test
  public void braces() throws Exception {
    assertEquals(set("u2", "u3"), parser.evaluateExpression("(c + a) & b"));
    assertEquals(set("u1"), parser.evaluateExpression("a - (b + c)"));
    // b - c = {u2,u4}, so a minus that leaves {u1,u3}; spaces and doubled braces change nothing.
    assertEquals(set("u1", "u3"), parser.evaluateExpression(" a - ( b - ((c)) ) "));
  }

  @Test
  public void syntaxErrorsGiveTheirPosition() {
    // Positions count from zero: the unmatched "(" is the fifth character.
    assertError("a & (b", "Matching brace not found near position 4 in <a & (b>");
    assertError("a b", "There is something strange near position 2 in <a b>");
    assertError("a & ", "There is something strange near position 4 in <a & >");
    assertError("& a", "There is something strange near position 0 in <& a>");
    // The message shows the text inside the outer braces, but the position 5 of "#" is counted in
    // the whole expression.
    assertError("(a + #)", "There is something strange near position 5 in <a + #>");
  }

  @Test
  public void circularReferences() {
    assertError("self", "Circular references found");
    assertError("a + x", "Circular references found");
  }

  @Test
  public void unknownNamesStandForThemselves() throws Exception {
    // A name that is no key stands for a one-member set of itself, so "c - u5" removes the member
    // u5.
    assertEquals(set("nobody"), parser.evaluateExpression("nobody"));
    assertEquals(set("u3"), parser.evaluateExpression("c - u5"));
    Parser empty = new Parser(resolver);
    empty.setReturnEmptySets(true);
    // With empty sets returned, nobody and u5 both give empty sets, so the result is {} + {u3,u5}
    // - {} = {u3,u5}.
    assertEquals(set("u3", "u5"), empty.evaluateExpression("nobody + c - u5"));
  }

  @Test
  public void ignoreCaseLowersNamesAndMembers() throws Exception {
    AccessServer.setIgnoreCase(true);
    Parser lower = new Parser(resolver("Mixed = Alice, BOB\n"));
    // With the flag set, the key and its members are stored in lower case, so "mixed" finds them.
    assertEquals(set("alice", "bob"), lower.evaluateExpression("mixed"));
    // The name in the expression is not lowered, so "Mixed" matches no key and stands for itself.
    assertEquals(set("Mixed"), lower.evaluateExpression("Mixed"));
  }
}
