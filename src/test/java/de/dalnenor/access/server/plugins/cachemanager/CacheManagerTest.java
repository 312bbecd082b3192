package de.dalnenor.access.server.plugins.cachemanager;

import static de.dalnenor.access.ServerProcess.GREETING;
import static de.dalnenor.access.ServerProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import de.dalnenor.access.ServerProcess;
import de.dalnenor.util.StringUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server on conf/dbcache/AccessServer.xml with the MariaDB databases of scripts/mariadb.sh,
 * the shipped directory plus a formula with a syntax error, and a test SMTP server. The tests run
 * in name order, starting from the manager's first pass.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CacheManagerTest {
  static final String[] DATABASES = {"accesscache0", "accesscache1", "accessadmin"};
  static InMemoryDirectoryServer directory;
  static GreenMail mail;
  /**
   * The configuration's replication file path is replaced by this file, so the test can write
   * records and the lock file next to it.
   */
  static File replication;
  /**
   * Kept so that the restart in the first test gets the same rewritten configuration.
   */
  static String[] replacements;
  /**
   * Not final: the first test replaces it after a restart, and tearDown closes whichever process
   * is current.
   */
  static ServerProcess server;

  /**
   * Returns the first column of every row as text; an SQLException becomes an
   * IllegalStateException so query can run inside await lambdas and gives can treat it as not
   * ready yet.
   */
  static List<String> query(String db, String sql) {
    List<String> result = new ArrayList<>();
    try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "access", "access");
        ResultSet rs = c.createStatement().executeQuery(sql)) {
      while (rs.next())
        result.add(rs.getString(1));
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return result;
  }

  static void update(String db, String sql) throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "access", "access")) {
      c.createStatement().execute(sql);
    }
  }

  /** The cache database that the MD5 of the name picks with Md5PatternLength 1. */
  static String database(String name) throws Exception {
    String md5 = StringUtil.md5Sum(name);
    // Only the last two hex digits decide: if the sum ends in "3f", 0x3f = 63 and 63 % 2 = 1, so
    // the name lives in accesscache1.
    return DATABASES[Integer.parseInt(md5.substring(30), 16) % 2];
  }

  /** The cache table of the name, null when it has no index row. */
  static String table(String name) throws Exception {
    // indextable maps the name's MD5 sum to the name of the table holding its members, so a name
    // never evaluated has no row and gives null.
    List<String> table = query(database(name),
      "select tablename from indextable where exprkey = '" + StringUtil.md5Sum(name) + "'");
    return table.isEmpty() ? null : table.get(0);
  }

  /** The members in the cache table of the name, null when it has no index row. */
  static HashSet<String> cached(String name) throws Exception {
    String table = table(name);
    // A set, so the comparison ignores row order.
    return table == null ? null : new HashSet<>(query(database(name), "select user from " + table));
  }

  static HashSet<String> set(String... members) {
    return new HashSet<>(Arrays.asList(members));
  }

  /** Whether the query gives these rows; false while its table is missing. */
  static boolean gives(String db, String sql, String... rows) {
    try {
      return query(db, sql).equals(Arrays.asList(rows));
    } catch (IllegalStateException e) {
      // A missing table or database makes query throw, which here counts as a mismatch so await
      // keeps polling.
      return false;
    }
  }

  static void awaitEmptyTodoList() throws Exception {
    // count(*) comes back as the text "0", which is what gives compares.
    await(() -> gives("accessadmin", "select count(*) from todolist", "0"));
  }

  @BeforeClass
  public static void setUp() throws Exception {
    // Tables left by earlier runs are dropped so the first pass starts from empty databases.
    for (String db : DATABASES)
      for (String table : query(db, "show tables"))
        update(db, "drop table " + table);
    directory = ServerProcess.directory();
    // The description holds the unbalanced expression that the manager reports by mail in b_ and
    // that the server refuses with ERROR 201 in c_.
    directory.add("dn: cn=broken,ou=formulas,dc=example,dc=org", "objectClass: organizationalRole",
      "cn: broken", "description: admins & (staff");
    mail = new GreenMail(new ServerSetup(ServerProcess.freePort(), "localhost", "smtp"));
    mail.start();
    replication = new File(Files.createTempDirectory("replication").toFile(), "replication.ldif");
    // Pairs of text and replacement: the directory's port, a refresh interval of 1 instead of 5,
    // and the replication path, whose replacement closes the quoted value and appends SMTP server,
    // port and recipient attributes for the test mail server.
    replacements = new String[] {"localhost:10389", "localhost:" + directory.getListenPort(),
      "RefreshInterval=\"5\"", "RefreshInterval=\"1\"", "/tmp/accessserver-replication.ldif",
      replication + "\" SMTPServer=\"localhost\" SMTPPort=\"" + mail.getSmtp().getPort()
      + "\" SMTPMailTo=\"admin@localhost"};
    server = new ServerProcess("conf/dbcache/AccessServer.xml", ServerProcess.freePort(), replacements);
    // Waits until properties holds exactly one row whose value is true, then until the first pass
    // has no work left.
    await(() -> gives("accessadmin", "select value from properties", "true"));
    awaitEmptyTodoList();
  }

  @AfterClass
  public static void tearDown() {
    server.close();
    mail.stop();
    directory.shutDown(true);
  }

  @Test
  public void a_firstPassFillsTheCacheTablesAndARestartKeepsThem() throws Exception {
    assertEquals(set("alice", "bob"), cached("admins"));
    assertEquals(set("alice", "carol", "dave"), cached("staff"));
    assertEquals(set("dave", "eve"), cached("guests"));
    assertEquals(set("alice", "bob", "carol"), cached("team"));
    assertEquals(set("alice"), cached("leads"));
    assertEquals(set("alice", "bob", "carol", "dave", "eve"), cached("everyone"));
    // The circular formula gets no index row and so no cache table.
    assertEquals(null, cached("loop"));
    for (String db : new String[] {DATABASES[0], DATABASES[1]}) {
      // each table has its index row, and the newest one is numbered by tablenumber
      List<String> tables = query(db, "select tablename from indextable order by tablename desc");
      // Every T table in the database has an index row and every index row names an existing
      // table.
      assertEquals(new HashSet<>(tables), new HashSet<>(query(db, "show tables like 'T%'")));
      // Zero padding to ten digits makes text order match number order, so a tablenumber of 42
      // must equal T0000000042, the first name in descending order.
      assertEquals(String.format("T%010d", Long.parseLong(
        query(db, "select value from properties where property = 'tablenumber'").get(0))), tables.get(0));
    }

    // The index of both databases as text, to compare after the restart.
    String index = "" + query("accesscache0", "select tablename from indextable order by exprkey")
      + query("accesscache1", "select tablename from indextable order by exprkey");
    // SHUTDOWN over TCP must end the process before a new one is started on the same databases.
    server.tcp("SHUTDOWN");
    assertTrue(server.exits());
    server = new ServerProcess("conf/dbcache/AccessServer.xml", ServerProcess.freePort(), replacements);
    // leads is named by no other formula, so this touches nothing else
    update("accessadmin", "insert into todolist values ('leads', 1, '0')");
    awaitEmptyTodoList();
    // The restarted server must not re-read the group list and must find the existing leads table
    // current.
    assertFalse(server.log().contains("Reading LDAP group list"));
    assertTrue(server.log().contains("Cache for <leads> is uptodate"));
    // Identical index rows show the restart kept every table and renamed none.
    assertEquals(index, "" + query("accesscache0", "select tablename from indextable order by exprkey")
      + query("accesscache1", "select tablename from indextable order by exprkey"));
  }

  @Test
  public void b_errorMailsForCircularReferencesAndSyntaxErrors() throws Exception {
    // One mail each for the circular formula and for the broken one; the polling stops once
    // exactly two have arrived.
    await(() -> mail.getReceivedMessages().length == 2);
    String texts = "";
    for (MimeMessage m : mail.getReceivedMessages()) {
      assertEquals("AccessServer CacheManager Error", m.getSubject());
      assertEquals("admin@localhost", m.getAllRecipients()[0].toString());
      texts += GreenMailUtil.getBody(m);
    }
    assertTrue(texts, texts.contains("Circular reference error in <loop>: Found circular reference"));
    assertTrue(texts, texts.contains("Parser error in <broken>: Matching brace not found"));
  }

  @Test
  public void c_dbCacheAnswersFromTheTablesAndFallsBackToTheResolver() throws Exception {
    // eve is written straight into the admins cache table while the directory does not list her,
    // so a true answer for the capitalised Admins can only come from that table.
    update(database("admins"), "insert into " + table("admins") + " values ('eve')");
    // broken has no cache table, so it is handed to the expression parser, whose error points at
    // position 9, the zero-based index of "(" in "admins & (staff".
    assertEquals(GREETING + "OK\ntrue\nOK\nfalse\nOK\nERROR 201: Expression <broken> can not be"
      + " evaluated - Matching brace not found near position 9 in <admins & (staff>\nClosing connection\n",
      server.tcp("SETUSER=eve", "EXPR=Admins", "EXPR=staff", "EXPR=broken", "QUIT"));
  }

  @Test
  public void d_replicationRecordsRebuildGroupsAndTheirFormulas() throws Exception {
    // The directory is changed first so that the rebuild triggered by the replication record reads
    // the new member.
    directory.modify("cn=admins,ou=groups,dc=example,dc=org",
      new Modification(ModificationType.ADD, "memberUid", "carol"));
    // The modify record describes the directory change just made; the modrdn record is of a kind
    // the manager does not handle and only logs.
    Files.write(replication.toPath(), ("dn: cn=admins,ou=groups,dc=example,dc=org\nchangetype: modify\n"
      + "add: memberUid\nmemberUid: carol\n-\n\ndn: cn=x,ou=groups,dc=example,dc=org\n"
      + "changetype: modrdn\nnewrdn: cn=y\n\n").getBytes());
    // Three seconds is several refresh intervals of 1 s, long enough for the manager to have acted
    // if it ignored the missing lock file.
    Thread.sleep(3000);
    assertTrue("without the lock file nothing is moved", replication.exists());
    new File(replication + ".lock").createNewFile();
    // With the lock file present the manager moves the records aside and processes them; both the
    // file and its .tmp copy must be gone.
    await(() -> !replication.exists() && !new File(replication + ".tmp").exists());
    awaitEmptyTodoList();
    assertEquals(set("alice", "bob", "carol"), cached("admins"));
    // leads gains carol although only admins changed, so formulas that use a changed group are
    // rebuilt too.
    assertEquals(set("alice", "carol"), cached("leads"));
    assertTrue(server.log().contains("Unknown changetype <modrdn>"));
  }

  @Test
  public void e_emptyResultsAndLostTablesAreDropped() throws Exception {
    String guests = database("guests");
    String table = table("guests");
    // A T table with no index row, which the manager must drop along with the emptied one.
    update(guests, "create table T0000099999 (user varchar(255))");
    // Deleting memberUid without values removes every member, so guests evaluates to an empty set.
    directory.modify("cn=guests,ou=groups,dc=example,dc=org",
      new Modification(ModificationType.DELETE, "memberUid"));
    update("accessadmin", "insert into todolist values ('guests', " + System.currentTimeMillis() + ", '0')");
    await(() -> query(guests, "show tables like 'T%'").stream()
      .noneMatch(t -> t.equals(table) || t.equals("T0000099999")));
    // An empty result leaves no index row behind, so cached gives null rather than an empty set.
    assertEquals(null, cached("guests"));
  }
}
