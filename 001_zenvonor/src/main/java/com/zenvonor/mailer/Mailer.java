/*
 * Reads mail settings from XML, either from the file named by a single argument or from standard
 * input, then builds and sends one UTF-8 text message with optional file attachments over SMTP.
 * parseInput stores each recognised child element of the root in static fields, and createSession
 * and main then read those fields, so parseInput must run first. After parsing, the server,
 * subject, message, sender and at least one recipient must be present, while username and password
 * are optional. Input and messaging failures are printed to standard error instead of escaping
 * main.
 */
package com.zenvonor.mailer;

import com.zenvonor.util.DOMHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All state lives in static fields that are only ever assigned or appended to. Calling parseInput
 * twice therefore adds recipients and attachments to the earlier ones, while single-valued
 * settings keep the last value read.
 */
public class Mailer
{
	// mail server
	private static String smtpServer = null;

	// from email address
	private static String from = null;
	
	// to email addresses
	private static ArrayList to = new ArrayList();
	
	// attachments
	private static ArrayList attach = new ArrayList();
	
	// mail message
	private static String subject = null;
	private static String message = null;

	// authorization needed?
	private static String username = null;
	private static String password = null;

	
	// ---------------------------------------------------------------------------------------------
	// create session
	// ---------------------------------------------------------------------------------------------

	public static Session createSession() 
	{
		Properties props = new Properties();
		// smtpServer must already be set, because Properties rejects a null value with
		// NullPointerException. main calls this method only after parseInput has checked that
		// value.
		props.put("mail.smtp.host", smtpServer);   // for smtp
		props.put("mail.transport.protocol", "smtp");   // for smtp
		
		// Credentials are only supplied, and the SMTP login asked for, when both a username and a
		// password were given; if either is missing, the session is built with no authenticator.
		if (username != null && password != null)
		{
			props.put("mail.smtp.auth", "true");
			// getDefaultInstance returns the JVM-wide shared session, so the properties and
			// authenticator from the first call stay in effect for any later call.
			return Session.getDefaultInstance(props, new MyAuth());
		}
		else
			return Session.getDefaultInstance(props);
	}
	
	// ---------------------------------------------------------------------------------------------
	// parse input
	// ---------------------------------------------------------------------------------------------

	public static void parseInput(InputStream in) throws MailerException
	{
		try
		{
			// Any read or parse error is caught below and rethrown as a MailerException that keeps
			// only the original message text.
			Document doc = DOMHelper.loadDocument(in);

			// process document
			DOMHelper.ElementEnumerator enumerator = new DOMHelper.ElementEnumerator(doc.getDocumentElement());
			// Only direct element children of the root are visited; text, comments and deeper
			// descendants are skipped. For example, <mail><to>a@x</to><to>b@x</to></mail> yields
			// two recipients.
			while (enumerator.hasMoreElements())
			{
				// get next input element
				Element e = enumerator.next();
				// The name literals are compared first, so a null name matches nothing and the
				// element is ignored.
				String name = e.getLocalName();
				
				// store the recognised mail settings
				if ("server".equals(name)) smtpServer = DOMHelper.getNodeValue(e);
				else if ("from".equals(name)) from = DOMHelper.getNodeValue(e);
				else if ("to".equals(name)) to.add(DOMHelper.getNodeValue(e));
				else if ("attach".equals(name)) attach.add(DOMHelper.getNodeValue(e));
				else if ("subject".equals(name)) subject = DOMHelper.getNodeValue(e);
				else if ("message".equals(name)) message = DOMHelper.getNodeValue(e);
				else if ("username".equals(name)) username = DOMHelper.getNodeValue(e);
				else if ("password".equals(name)) password = DOMHelper.getNodeValue(e);
			}
		} 
		catch (Exception e)
		{
			throw new MailerException("Failed to process e-mail input because: " + 
					e.getMessage());
		}
		
		// check input
		if (smtpServer == null) throw new MailerException("no mail server");
		// These checks run in this order, so only the first missing setting is reported.
		if (subject == null) throw new MailerException("no subject");
		if (message == null) throw new MailerException("no message");
		if (from == null) throw new MailerException("no from address");
		if (to.size() == 0) throw new MailerException("no recipients");		
	}
	
	// ---------------------------------------------------------------------------------------------
	// main entry
	// ---------------------------------------------------------------------------------------------
	
	public static void main(String[] args)
	{
		try
		{
			// Exactly one argument selects a file. Zero arguments, or two or more, fall back to
			// standard input.
			if (args.length == 1)
				try
				{
					FileInputStream fis = new FileInputStream(args[0]);
					parseInput(fis);
				}
				catch (FileNotFoundException ex)
				{
					// A missing file is reported here and main returns before any session or
					// message is built.
					System.err.println("test input file " + args[0] + " not found ");
					return;
				}
			else
				parseInput(System.in);

            // create session 
            Session session = createSession();
            
            // add from
            InternetAddress fromAddress = new InternetAddress(from);
            
            // create array of to addresses
            InternetAddress[] toAddresses = new InternetAddress[to.size()];
            // Each address is parsed when it is constructed. A malformed one throws
            // AddressException, a MessagingException caught below, so nothing is sent.
            for (int i = 0; i < to.size(); i++)
            	toAddresses[i] = new InternetAddress((String)to.get(i));
            
            // create a message
            MimeMessage msg = new MimeMessage(session);
            
            // set the from field
            msg.setFrom(fromAddress);
            
            // set the to field
            msg.setRecipients(Message.RecipientType.TO, toAddresses);
            
            // set the subject field
            msg.setSubject(subject, "UTF-8");
            
            // set the sent date
            msg.setSentDate(new Date());
            
            // create multipart message
            Multipart multipart = new MimeMultipart();
            
            // create and fill message bodies
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The text becomes the first body part, ahead of every attachment.
            messageBodyPart.setText(message, "UTF-8");            
            multipart.addBodyPart(messageBodyPart);
                        
            // add attachments
            for (int i = 0; i < attach.size(); i++)
            {
                // Relative paths resolve against the working directory. The file is read only when
                // the message content is written during sending, so a missing path fails there
                // rather than here.
                File file = new File((String)attach.get(i));
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();                    
                // Only the last path component is sent as the attachment name; "/tmp/report.pdf"
                // becomes "report.pdf".
                attachmentBodyPart.setFileName(file.getName());

                DataSource source = new FileDataSource(file);
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                
                multipart.addBodyPart(attachmentBodyPart);
            }
            
            // associate multi-part multipart with the message
            msg.setContent(multipart); 
            
            // send message
            Transport.send(msg);
        } 
		catch(MessagingException me)
        {
            // This also catches address parsing errors and connection or authentication failures
            // raised by Transport.send.
            System.err.println("Mailer: failed to send because " + me.getMessage());
        }		
		catch (MailerException me)
		{
            System.err.println("Mailer: " + me.getMessage());
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// exception class
	// ---------------------------------------------------------------------------------------------

	private static class MailerException extends Exception
	{
		MailerException(String msg)
		{
			super(msg);
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// my authenticator class
	// ---------------------------------------------------------------------------------------------

	private static final class MyAuth extends Authenticator 
	{
		MyAuth()
		{
		}

		protected PasswordAuthentication getPasswordAuthentication() 
		{
			// The static credentials are read when the session asks for them at connect time.
			return new PasswordAuthentication(username, password);
		}
	}

}
