/*
 * Checks the rules of PropertiesEx, DOMHelper, FileEx, RuntimeEx, Base64, BlockingQueue and
 * MessageFormatEx, each in its own test. Tests that touch the file system work in a fresh
 * temporary folder. Two tests also write bare file names into the working folder and delete them
 * in finally.
 */
package com.zenvonor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The rules of the 001 utility classes. */
class UtilitiesTest
{
	@TempDir File mDir;

	@Test
	void propertiesLoadMapAndConvert() throws Exception
	{
		PropertiesEx props = new PropertiesEx();
		assertTrue(props.loadFromClasspath("utilities.properties"));
		assertFalse(props.loadFromClasspath("none.properties"));
		assertEquals(12, props.getProperty("count", 0));
		// Both "broken" and the absent "none" return the given default, typed by that default:
		// int, long or double.
		assertEquals(7, props.getProperty("broken", 7));
		assertEquals(7L, props.getProperty("none", 7L));
		assertEquals(0.5, props.getProperty("ratio", 1.0), 0.0);
		// getMappedProperty substitutes user.home into home's value. Values with nothing to map
		// come back as stored, and unknown keys return null.
		assertEquals(System.getProperty("user.home") + "/data/x", props.getMappedProperty("home"));
		assertEquals("12", props.getMappedProperty("count"));
		assertNull(props.getMappedProperty("none"));

		File file = new File(mDir, "more.properties");
		Files.writeString(file.toPath(), "count=13\n");
		// A second load overrides keys that already exist, so count goes from 12 to 13.
		assertTrue(props.loadFromFile(file));
		assertEquals(13, props.getProperty("count", 0));
		assertThrows(FileNotFoundException.class, () -> props.loadFromFile(new File(mDir, "none")));
	}

	@Test
	void domHelperReadsAndBuildsDocuments() throws Exception
	{
		File secret = new File(mDir, "secret.txt");
		Files.writeString(secret.toPath(), "hidden");
		Document doc = DOMHelper.loadDocumentFromString("<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \""
			+ secret.toURI() + "\">]><r> <a> one <![CDATA[ two ]]></a><!-- c --><b>&x;</b><a/></r>");
		// The enumerator yields only element children, skipping whitespace text, CDATA and the
		// comment.
		DOMHelper.ElementEnumerator it = new DOMHelper.ElementEnumerator(doc.getDocumentElement());
		List<String> names = new ArrayList<>();
		while (it.hasMoreElements())
			names.add(it.next().getNodeName());
		assertEquals(Arrays.asList("a", "b", "a"), names);
		assertThrows(java.util.NoSuchElementException.class, it::nextElement);
		// The root's first child is the whitespace text before a, so its next sibling is a.
		Element a = (Element) doc.getDocumentElement().getFirstChild().getNextSibling();
		assertEquals("one two ", DOMHelper.getNodeValue(a));
		assertEquals("", DOMHelper.getNodeValue(DOMHelper.getElementByTagName(doc.getDocumentElement(), "b")));
		// "a" occurs twice under the root, and getElementByTagName returns null for it. b and t
		// occur once and are found.
		assertNull(DOMHelper.getElementByTagName(doc.getDocumentElement(), "a"));

		Element cdata = DOMHelper.addCDATANode(doc, doc.getDocumentElement(), "c", " kept ");
		Element text = DOMHelper.addTextNode(doc, doc.getDocumentElement(), "t", "value");
		assertEquals(" kept ", DOMHelper.getNodeValue(cdata));
		assertSame(text, DOMHelper.getElementByTagName(doc.getDocumentElement(), "t"));
		assertNotNull(DOMHelper.loadDocument(new ByteArrayInputStream("<x/>".getBytes())));
		// An unclosed element fails with a SAXException.
		assertThrows(org.xml.sax.SAXException.class, () -> DOMHelper.loadDocumentFromString("<x>"));
	}

	@Test
	void fileExCopiesBacksUpReadsWritesAndLists() throws Exception
	{
		FileEx file = new FileEx(mDir, "doc.txt");
		file.write("line one\nline two");
		assertEquals("line one\nline two", file.read());
		assertEquals(".txt", file.getExtension());
		assertEquals("", new FileEx("noext").getExtension());
		// Each backup takes the next free numeric suffix, .0 then .1, and the method returns its
		// absolute path.
		assertEquals(file.getAbsolutePath() + ".0", file.makeBackupCopy());
		assertEquals(file.getAbsolutePath() + ".1", file.makeBackupCopy());
		assertArrayEquals(file.readBinary(), new FileEx(file.getAbsolutePath() + ".1").readBinary());
		assertThrows(FileNotFoundException.class, () -> new FileEx(mDir, "none").makeBackupCopy());
		// A directory cannot be backed up and throws UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> new FileEx(mDir).makeBackupCopy());
		assertThrows(FileNotFoundException.class, () -> FileEx.copyFile(new File(mDir, "none").getPath(), file.getPath()));

		new File(mDir, "sub/deeper").mkdirs();
		FileEx.copyFile(file.getPath(), new File(mDir, "sub/deeper/copy.txt").getPath());
		FileEx.copyFile(new ByteArrayInputStream("streamed".getBytes()), new File(mDir, "sub/s.txt"));
		assertEquals("streamed", new FileEx(mDir, "sub/s.txt").read());
		// The .txt files are doc.txt, sub/deeper/copy.txt and sub/s.txt; the backups end in .0 and
		// .1 and are skipped. Top-level simple files are doc.txt and its two backups, and sub is
		// the only subfolder.
		File[] all = new FileEx(mDir).listSimpleFilesRecursive(f -> f.getName().endsWith(".txt"));
		assertEquals(3, all.length);
		assertEquals("doc.txt", all[0].getName());
		assertEquals(1, new FileEx(mDir).listSubdirs().length);
		assertEquals(3, new FileEx(mDir).listSimpleFiles().length);
		// A folder that does not exist gives an empty array, and a null filter is accepted.
		assertEquals(0, new FileEx(mDir, "gone").listSimpleFilesRecursive(null).length);

		// bare file names stand in the working folder
		FileEx bare = new FileEx("fileex-test.txt");
		try {
			FileEx.copyFile(new ByteArrayInputStream("streamed".getBytes()), bare);
			assertEquals("streamed", bare.read());
			FileEx.copyFile(file.getPath(), bare.getPath());
			assertEquals("line one\nline two", bare.read());
			assertEquals(bare.getAbsolutePath() + ".0", bare.makeBackupCopy());
		} finally {
			bare.delete();
			new File(bare.getAbsolutePath() + ".0").delete();
		}
	}

	@Test
	void runtimeExCapturesOutputErrorsInputAndExitCode() throws Exception
	{
		StringBuffer out = new StringBuffer(), err = new StringBuffer();
		// exec feeds "fed in" to standard input, gathers standard output and standard error into
		// the buffers, and returns the exit code, here 3.
		assertEquals(3, RuntimeEx.exec(new String[] { "sh", "-c", "cat; echo oops >&2; exit 3" }, out, err, "fed in"));
		assertEquals("fed in", out.toString());
		assertEquals("oops\n", err.toString());
		assertEquals("hello\n", RuntimeEx.execToString("echo hello"));
		// With a non-zero exit, execToString returns "" and drops the output.
		assertEquals("", RuntimeEx.execToString(new String[] { "sh", "-c", "echo lost; exit 1" }));
		assertEquals(0, RuntimeEx.exec("true"));

		// more output than a pipe holds, on both streams, kept or dropped
		String[] loud = { "sh", "-c", "head -c 200000 /dev/zero | tr '\\0' a; head -c 200000 /dev/zero | tr '\\0' b >&2" };
		// Each stream gets 200000 bytes, more than a pipe buffer holds, so both must be drained
		// while the child runs. The timeout turns a deadlock into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			StringBuffer many = new StringBuffer(), manyErrors = new StringBuffer();
			assertEquals(0, RuntimeEx.exec(loud, many, manyErrors, null));
			assertEquals(200000, many.length());
			assertEquals(200000, manyErrors.length());
			// The overload without buffers still has to drain both streams, or the child would
			// block.
			assertEquals(0, RuntimeEx.exec(loud));
		});
	}

	@Test
	void base64EncodesAndDecodes()
	{
		// Three bytes become four characters; two bytes pad with one "=", and one byte with "==".
		assertEquals("TWFu", Base64.encode("Man"));
		assertEquals("TWE=", Base64.encode("Ma"));
		assertEquals("TQ==", Base64.encode("M"));
		assertEquals("Man", Base64.decode("TWFu"));
		// CR and LF inside the encoded text are skipped while decoding.
		assertEquals("Ma", Base64.decode("TW\r\nE="));
		String max = "x".repeat(76);
		assertEquals(max, Base64.decode(Base64.encode(max)));
		// 76 characters round-trip, but 77 make encode return null.
		assertNull(Base64.encode(max + "x"));
	}

	@Test
	void blockingQueueHandsOverFirstInFirstOut() throws Exception
	{
		BlockingQueue queue = new BlockingQueue();
		List<Object> got = new ArrayList<>();
		Thread consumer = new Thread(() -> {
			try {
				for (int i = 0; i < 4; i++)
					got.add(queue.dequeue());
			} catch (InterruptedException ex) {
				got.add("interrupted");
			}
		});
		consumer.start();
		// The pause lets the consumer wait inside dequeue before any item arrives. join then makes
		// its writes to got visible to the assertion.
		Thread.sleep(100);
		queue.enqueue("a");
		queue.enqueue("b");
		queue.enqueue("c");
		// an interrupt ends the wait for a fourth item
		Thread.sleep(100);
		consumer.interrupt();
		consumer.join(5000);
		assertEquals(Arrays.asList("a", "b", "c", "interrupted"), got);
	}

	@Test
	void messageFormatExFillsUpToFiveArguments()
	{
		assertEquals("a-b-c-d-e", MessageFormatEx.format("{0}-{1}-{2}-{3}-{4}", "a", "b", "c", "d", "e"));
		// As in MessageFormat, each doubled quote in the pattern stands for one quote, so four
		// quotes come out as two.
		assertEquals("it''s 2", MessageFormatEx.format("it''''s {0}", Integer.valueOf(2)));
	}
}
