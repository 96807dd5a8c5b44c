package com.zenvonor.mailer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Mailer run from its main against a GreenMail SMTP server on port 25 of this machine. */
class MailerTest
{
	@TempDir File mDir;
	GreenMail mMail;

	@BeforeEach
	void start()
	{
		mMail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mMail.start();
		// The account lets the runs that give a username and password log in; the same user with a
		// different password is refused.
		mMail.setUser("sender@localhost", "sender", "secret");
	}

	@AfterEach
	void stop()
	{
		mMail.stop();
	}

	/** Runs Mailer with the description as a file, or on standard input; returns what it printed. */
	String mailer(String xml, boolean stdin) throws Exception
	{
		File in = new File(mDir, "mail.xml");
		Files.writeString(in.toPath(), xml);
		// Starts the same java binary with this JVM's class path, so Mailer and its libraries
		// resolve exactly as they do in the test.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "com.zenvonor.mailer.Mailer");
		if (stdin)
			pb.redirectInput(in);
		else
			pb.command().add(in.getPath());
		// With standard error merged, one string holds both error messages and normal output.
		// Reading it to the end before waitFor keeps the child from blocking on a full pipe.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	String mail(String more)
	{
		return "<mail><server>localhost</server><from>sender@localhost</from><to>a@localhost</to><to>b@localhost</to>"
			+ "<subject>Proofs</subject><message>See the attachment.</message>" + more + "</mail>";
	}

	@Test
	void sendsOneMessageWithTextThenAttachment() throws Exception
	{
		File attach = new File(mDir, "proof.pdf");
		Files.writeString(attach.toPath(), "%PDF-1.4");
		// An empty string means Mailer printed nothing on success. GreenMail keeps one copy per
		// recipient, so one message sent to a and b counts as 2 here and 4 after the second send.
		assertEquals("", mailer(mail("<attach>" + attach + "</attach>"), false));
		MimeMessage[] got = mMail.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("Proofs", got[0].getSubject());
		assertEquals(2, got[0].getAllRecipients().length);
		Multipart parts = (Multipart) got[0].getContent();
		// The text part comes first and the attachment second, and the attachment is named by the
		// file's base name.
		assertEquals("See the attachment.", parts.getBodyPart(0).getContent());
		assertEquals("proof.pdf", parts.getBodyPart(1).getFileName());

		assertEquals("", mailer(mail("<username>sender</username><password>secret</password>"), true));
		assertEquals(4, mMail.getReceivedMessages().length);
		// With the wrong password, Mailer prints a failure line and the count stays at 4, so
		// nothing was delivered.
		String refused = mailer(mail("<username>sender</username><password>wrong</password>"), true);
		assertTrue(refused.startsWith("Mailer: failed to send because"), refused);
		assertEquals(4, mMail.getReceivedMessages().length);
	}

	@Test
	void incompleteDescriptionsAreRefused() throws Exception
	{
		String full = mail("");
		// Each check removes one element from the full description and expects the matching
		// message, ending in a newline.
		assertEquals("Mailer: no mail server\n", mailer(full.replace("<server>localhost</server>", ""), false));
		assertEquals("Mailer: no subject\n", mailer(full.replace("<subject>Proofs</subject>", ""), false));
		assertEquals("Mailer: no message\n", mailer(full.replace("<message>See the attachment.</message>", ""), false));
		assertEquals("Mailer: no from address\n", mailer(full.replace("<from>sender@localhost</from>", ""), false));
		assertEquals("Mailer: no recipients\n", mailer(full.replaceAll("<to>[^<]*</to>", ""), false));
		// An unclosed "<mail>" fails while the XML is parsed, before any field is checked.
		assertTrue(mailer("<mail>", true).contains("Mailer: Failed to process e-mail input because"));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "com.zenvonor.mailer.Mailer", new File(mDir, "none.xml").getPath());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// The space before the newline is part of the expected text. None of the refused runs
		// reached the server.
		assertEquals("test input file " + new File(mDir, "none.xml") + " not found \n", new String(p.getInputStream().readAllBytes()));
		assertEquals(0, mMail.getReceivedMessages().length);
	}
}
