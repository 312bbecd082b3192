package de.dalnenor.access.server.plugins.cachemanager;

import de.dalnenor.access.server.util.LdapUtil;
import de.dalnenor.access.server.util.db.admindb.ToDoList;
import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CacheFileHandler extends Thread
{
    private static final String vcid = "$Id: CacheFileHandler.java,v 1.20 2003/04/14 20:40:48 devuser Exp $";
    
    /**
     * Milliseconds to wait after a failed check or a caught exception before the next pass.
     */
    private static final int retrySleepTime = 10000;
    private static final int sleepTime2 =  5000;
    
    /**
     * LDAP settings are copied from the manager's LdapUtil once, at construction, so later changes
     * to that object are not seen.
     */
    private Logger logger = Logger.getLogger(this.getClass());
    private JdbcConnectionPool adminPool = null;
    
    private String ldapPersonClass   = null;
    private String ldapGroupClass    = null;
    private String ldapFormulaClass  = null;
    private String ldapPersonBase    = null;
    private String ldapGroupBase     = null;
    private String ldapFormulaBase   = null;
    private String replicationFile   = null;
    
    private LdapUtil ldapUtil = null;

    /**
     * Milliseconds, already converted from seconds by CacheManager.
     */
    private int refreshIntervall;
    private CacheManager manager;
    /**
     * Cleared by shutdown; every sleep checks it first, so a stopping thread does not wait out
     * another interval.
     */
    private boolean running = true;

    public CacheFileHandler(CacheManager manager)
    {
        this.setName("CacheFileHandler");
        this.manager = manager;

        this.ldapUtil         = manager.getLdapUtil();
        
        this.ldapPersonClass  = this.ldapUtil.getLdapPersonClass();
        this.ldapGroupClass   = this.ldapUtil.getLdapGroupClass();
        this.ldapFormulaClass = this.ldapUtil.getLdapFormulaClass();
        this.ldapPersonBase   = this.ldapUtil.getLdapPersonBase();
        this.ldapGroupBase    = this.ldapUtil.getLdapGroupBase();
        this.ldapFormulaBase  = this.ldapUtil.getLdapFormulaBase();
        this.replicationFile  = manager.replicationFile();
        
        this.refreshIntervall = manager.refreshIntervall();
    }

    /**
     * The interrupt wakes the thread from whichever sleep it is in; the empty catch blocks then
     * let the loop test running and exit. The LdapUtil shut down here is the same object the
     * manager handed out.
     */
    public void shutdown()
    {
        running = false;
        this.interrupt();
        if (ldapUtil != null)
        {
            ldapUtil.shutdown();
        }
    }

    /**
     * Parses the renamed log and deletes it only after every record has been queued. If any step
     * throws, the file stays, and the next pass reads it again from the start, so earlier records
     * are queued a second time.
     */
    private void readReplicationFile(File rft) throws Exception
    {
        BufferedReader br = null;
        br = new BufferedReader(new FileReader(rft));

        // Fetched lazily from the manager on first use and then reused.
        if (adminPool == null)
        {
            adminPool = manager.getAdminPool();
        }
        
        // Each "name: value" line is split at the first ": " only, so values may contain further
        // ": ". For example, "dn: cn=admins,ou=groups" gives key "dn" and value
        // "cn=admins,ou=groups".
        Pattern regex = Pattern.compile(": ");
        Hashtable ldapObject = new Hashtable();
        Vector v = null;

        String line = br.readLine();
        while (line != null)
        {
            String[] parts = regex.split(line, 2);
            if (parts.length > 1)
            {
                // Repeated attributes such as objectClass collect all their values in order in one
                // Vector.
                v = (Vector)ldapObject.get(parts[0]);
                if (v == null)
                {
                    v = new Vector();
                    ldapObject.put(parts[0], v);
                }
                v.add(parts[1]);
            }
            else if (line.equals(""))
            {
                // A blank line ends a record, and the record must carry changetype and dn. Any
                // non-blank line without ": " is skipped. Lines after the last blank line never
                // form a record and are lost when the file is deleted.
                String changetype = (String)((Vector)ldapObject.get("changetype")).get(0);
                String dn = (String)((Vector)ldapObject.get("dn")).get(0);
                
                if (changetype.equals("add"))
                {
                    Vector objectClass = (Vector)ldapObject.get("objectClass");
                    // For an add, the object class decides, and the first cn value names the entry
                    // to queue.
                    if (objectClass.contains(ldapGroupClass) ||
                        objectClass.contains(ldapFormulaClass)  )
                    {
                        String cn = (String)((Vector)ldapObject.get("cn")).get(0);
                        ToDoList todo = new ToDoList(cn, System.currentTimeMillis(), false);
                        todo.insertToDo(adminPool);
                    }
                }
                else if (changetype.equals("modify"))
                {
                    // For a modify or delete, there may be no objectClass, so the dn's suffix
                    // decides instead.
                    if (dn.endsWith(ldapGroupBase) ||
                        dn.endsWith(ldapFormulaBase))
                    {
                        // Takes the text between the first "cn=" and the next comma:
                        // "cn=admins,ou=groups,o=x" yields "admins".
                        String[] s1 = dn.split("cn=", 2);
                        String[] s2 = s1[1].split(",", 2);

                        ToDoList todo = new ToDoList(s2[0], System.currentTimeMillis(), false);
                        todo.insertToDo(adminPool);
                    }
                }
                else if (changetype.equals("delete"))
                {
                    if (dn.endsWith(ldapGroupBase) ||
                        dn.endsWith(ldapFormulaBase))
                    {
                        String[] s1 = dn.split("cn=", 2);
                        String[] s2 = s1[1].split(",", 2);

                        ToDoList todo = new ToDoList(s2[0], System.currentTimeMillis(), false);
                        todo.insertToDo(adminPool);
                    }
                }
                else
                {
                    logger.warn("Unknown changetype <" + changetype + ">");
                }
                
                // A new table for the next record, so attributes do not carry over between
                // records.
                ldapObject = new Hashtable();
            }
            
            line = br.readLine();
        }

        br.close();
        rft.delete();
    }

    public void run()
    {
        // The lock and temp files sit next to the log, with ".lock" and ".tmp" appended to its
        // path.
        String replicationLockFile = replicationFile + ".lock";
        String replicationTmpFile  = replicationFile + ".tmp";
        File    rf = new File(replicationFile);
        File   rfl = new File(replicationLockFile);
        File   rft = new File(replicationTmpFile);
        File  rfp  = rf.getParentFile();

        int sleepTime;
        
        while (running)
        {
            try
            {
                // A ".tmp" left by the previous pass or by a failed read is processed before any
                // new rename, so the log is moved only after the old batch is handled.
                if (rft.exists())
                {
                    if (!rft.canRead() || !rft.canWrite())
                    {
                        logger.error("Can't read and write temporary LDAP replication file <" +
                                     replicationTmpFile + ">");
                    }
                    else
                    {
                        readReplicationFile(rft);
                    }
                }

                try
                {
                    if (running)
                    {
                       Thread.sleep(refreshIntervall);
                    }
                }
                catch (InterruptedException ie)
                {
                }

                // Any failed check below keeps this extra 10 s wait. Only the success branch
                // clears it.
                sleepTime = retrySleepTime;
                
                if (!rfp.exists())
                {
                    logger.error("LDAP replication file directory <" +
                                 rfp.getAbsolutePath() + "> does not exist");
                }
                else if (!rfp.canRead() || !rfp.canWrite())
                {
                    logger.error("Can't read and write LDAP replication file directory <" +
                                 rfp.getAbsolutePath() + ">");
                }
                else if (!rf.exists())
                {
                    // No replication file yet, nothing to do
                }
                else if (!rf.canRead() || !rf.canWrite())
                {
                    logger.error("Can't read and write LDAP replication file <" +
                                 replicationFile + ">");
                }
                else if (!rfl.exists())
                {
                    logger.warn("LDAP replication lock file <" +
                                replicationLockFile + "> does not exist");
                }
                else if (!rfl.canWrite())
                {
                    logger.error("Can't write LDAP replication lock file <" +
                                 replicationLockFile + ">");
                }
                else
                {
                    // When all checks pass, the loop goes straight to the next pass, which
                    // processes the renamed file.
                    sleepTime = 0;
                    if (rf.length() > 0)
                    {
                        // Opening a FileOutputStream truncates the lock file. FileChannel.lock
                        // blocks until it holds an exclusive lock, so the rename happens while any
                        // process that locks the same file is kept out.
                        FileOutputStream rfls = new FileOutputStream(rfl);
                        FileChannel rflc = rfls.getChannel();
                        FileLock lock = rflc.lock();
                    
                        if (lock != null)
                        {
                            rf.renameTo(rft);
                            lock.release();
                        }
                        else
                        {
                            logger.warn("Could not get lock on LDAP replication lock file");
                        }
                        rflc.close();
                        rfls.close();
                    }
                }

                try
                {
                    if (running && sleepTime > 0)
                    {
                        Thread.sleep(sleepTime);
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }
            catch (JdbcException se)
            {
                // Database errors while queuing are logged separately but retried the same way as
                // any other exception.
                logger.error("Cought SQL error while trying to process replication file <" + replicationFile + ">", se);
                try
                {
                    if (running)
                    {
                        Thread.sleep(retrySleepTime);
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }
            catch (Exception e)
            {
                logger.error("Cought error while trying to process replication file <" + replicationFile + ">", e);
                try
                {
                    if (running)
                    {
                        Thread.sleep(retrySleepTime);
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
        running = false;
    }
}
