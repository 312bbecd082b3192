/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. The attributes of one LDAP search result.
 */
package de.dalnenor.ldap;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

public class LdapGenericObject {
  private Attributes attributes = new BasicAttributes(true);

  public LdapGenericObject(LdapContext ctx, String name, String base) {
  }

  public void setAttributes(Attributes attributes) {
    this.attributes = attributes;
  }

  /** The values of that attribute as Strings; an empty Vector when the entry has none. */
  public Vector getAttribute(String name) throws NamingException {
    Vector result = new Vector();
    Attribute attribute = attributes.get(name);
    if (attribute != null)
      for (NamingEnumeration e = attribute.getAll(); e.hasMore();)
        result.add(String.valueOf(e.next()));
    return result;
  }
}
