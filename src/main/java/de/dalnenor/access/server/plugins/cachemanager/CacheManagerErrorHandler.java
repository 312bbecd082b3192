/*
 * Sends a plain-text error mail through SMTP, using the server, port, credentials and recipients
 * copied from the CacheManager at construction.
 */
package de.dalnenor.access.server.plugins.cachemanager;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class CacheManagerErrorHandler
{
    private static final String vcid = "$Id: CacheManagerErrorHandler.java,v 1.10 2003/04/13 20:28:01 devuser Exp $";
    
    private static Logger logger = Logger.getLogger("CacheManagerErrorHandler");

    private String  smtpServer = null;
    private int     smtpPort;
    private String  smtpUser = null;
    private String  smtpPassword = null;
    private String  smtpMailTo = null;

    /**
     * Private, so an instance can only be built from a CacheManager's settings.
     */
    private CacheManagerErrorHandler()
    {
    }
    
    public CacheManagerErrorHandler(CacheManager cacheManager)
    {
        smtpServer = cacheManager.smtpServer();
        smtpPort = cacheManager.smtpPort();
        smtpUser = cacheManager.smtpUser();
        smtpPassword = cacheManager.smtpPassword();
        smtpMailTo = cacheManager.smtpMailTo();
    }
    
    /**
     * Does nothing if no server or recipient is configured. Send failures are logged and
     * swallowed, so callers never see an exception.
     */
    protected void sendMail(String message)
    {
        String text = "";

        if (smtpServer == null || smtpMailTo == null) return;
        
        try
        {
            text += "An error occured while processing pre-defined expressions:\n";
            text += "\n";
            text += message + "\n";
            text += "\n";
            text += "Because it could not be processed, any request for this expression\n";
            text += "will deliver results calculated from its old value which may be wrong.\n";
            text += "\n";
            text += "Kind regards\n";
            text += "\n";
            text += "Your AccessServer\n";
            
            // Uses the shared default JavaMail session, built from the JVM system properties.
            // setFrom() with no argument takes the sender from those properties.
            Session session = Session.getDefaultInstance(System.getProperties(),null);
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom();
            // Non-strict parsing, so several comma-separated recipients are accepted.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(smtpMailTo, false));
            msg.setSubject("AccessServer CacheManager Error");
            msg.setText(text);
            msg.setSentDate(new Date());

            Transport tr = session.getTransport("smtp");
            tr.connect(smtpServer, smtpPort, smtpUser, smtpPassword);
            try
            {
                tr.sendMessage(msg, msg.getAllRecipients());
            }
            finally
            {
                // The connection is closed even when sending fails. The failure itself reaches the
                // outer catch.
                tr.close();
            }
            
            logger.info("Error mail sent to <" + smtpMailTo + ">");
        }
        catch (MessagingException me)
        {
            logger.error("Can't send mail", me);
        }
    }
}
