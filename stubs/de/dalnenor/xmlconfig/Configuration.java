/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. One element of an XML file, read with the JDK's DOM parser.
 */
package de.dalnenor.xmlconfig;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Configuration {
  private static Logger logger = Logger.getLogger(Configuration.class);

  private final Element element;

  private Configuration(Element element) {
    this.element = element;
  }

  /** The root element of the file. */
  public static Configuration load(String filename) throws Exception {
    return new Configuration(DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new File(filename)).getDocumentElement());
  }

  /** The attribute's value, or null when it is absent. */
  public String getAttribute(String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  public String getAttribute(String name, String defaultValue) {
    String value = getAttribute(name);
    return value == null ? defaultValue : value;
  }

  public boolean getBooleanAttribute(String name, boolean defaultValue) {
    String value = getAttribute(name);
    return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
  }

  public int getIntAttribute(String name) {
    return Integer.parseInt(getAttribute(name).trim());
  }

  public int getIntAttribute(String name, int defaultValue) {
    String value = getAttribute(name);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  /** The first child element of that name, or null. */
  public Configuration getSubConfiguration(String name) {
    Vector v = getSubConfigurations(name);
    return v == null ? null : (Configuration) v.get(0);
  }

  /** All child elements of that name in document order, or null when there are none. */
  public Vector getSubConfigurations(String name) {
    Vector result = new Vector();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals(name))
        result.add(new Configuration((Element) n));
    return result.isEmpty() ? null : result;
  }

  /** Writes the tree to the log at debug level. */
  public void printConfig() {
    print(element, "");
  }

  private static void print(Element e, String indent) {
    StringBuilder sb = new StringBuilder(indent + "<" + e.getNodeName());
    NamedNodeMap attributes = e.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
      sb.append(" " + attributes.item(i).getNodeName() + "=\"" + attributes.item(i).getNodeValue() + "\"");
    logger.debug(sb.append(">"));
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        print((Element) n, indent + "  ");
  }
}
