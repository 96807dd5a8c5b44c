package com.zenvonor.util.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.junit.jupiter.api.Test;

import com.zenvonor.util.BinaryStreamReader;
import com.zenvonor.util.api.MGException;
import com.zenvonor.util.api.MGParameterMap;

/** The wire format and the readers the client library rests on. */
class MessageRulesTest
{
	private static MessageSink sink(ByteArrayOutputStream out) throws IOException
	{
		return new MessageSink(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void sourceAndSinkRoundTripEscapesBlocksAndFiles() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageSource src = new MessageSource(out, "Render", 1, 2, "client");
		src.addParam("text", "a:b\nc\r\\d");
		src.addIntParam("n", 42);
		src.addFlagParam("on", true);
		src.addBlockParam("data", new byte[] { 0, 10, 58 }, 3);
		src.addParam("after", "x");
		src.endMessage();
		src.endMessage();
		assertThrows(IllegalStateException.class, () -> src.addParam("late", "x"));
		assertTrue(out.toString("UTF-8").startsWith("EMSG3.0 Render 1.2\nclient:client\ntext:a:b\\nc\\r\\\\d\n"));

		MessageSink in = sink(out);
		assertEquals("Render", in.getCommand());
		assertEquals(2, in.getMinorVersion());
		assertEquals("client", in.getParamValue("client"));
		assertEquals("a:b\nc\r\\d", in.getParamValue("text"));
		assertEquals("1", in.getParamValue("on"));
		assertNull(in.getParamValue("data"));
		MessageParameter block = in.getNextParam();
		assertEquals(MessageParamType.Block, block.getType());
		byte[] data = new byte[3];
		assertEquals(3, in.readBlockData(data));
		assertArrayEquals(new byte[] { 0, 10, 58 }, data);
		assertEquals("x", in.getNextParam().getValue());
		assertNull(in.getNextParam());

		MessageSink ended = sink(out);
		ended.endMessage();
		assertNull(ended.getParamValue("text"));
	}

	@Test
	void fileParamDataMustBeWrittenInFull() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageSource src = new MessageSource(out, "ParsedMRL");
		src.addFileParam("f.png", 4);
		assertThrows(IllegalStateException.class, () -> src.addParam("early", "x"));
		src.writeFileParamData(new byte[] { 1, 2 }, 2);
		assertThrows(IllegalStateException.class, () -> src.writeFileParamData(new byte[3], 3));
		src.writeFileParamData(new byte[] { 3, 4 }, 2);
		src.endMessage();
		assertTrue(out.toString("UTF-8").endsWith("FileParam@4@f.png\n\u0001\u0002\u0003\u0004:\n"));

		MessageSource cut = new MessageSource(new ByteArrayOutputStream(), "ParsedMRL");
		cut.addFileParam("f.png", 4);
		assertThrows(IllegalStateException.class, cut::endMessage);
	}

	@Test
	void malformedMessagesAreRejected() throws Exception
	{
		assertThrows(IOException.class, () -> new MessageSink(new ByteArrayInputStream("HTTP/1.0 200\n".getBytes())));
		assertThrows(IOException.class, () -> new MessageSink(new ByteArrayInputStream("EMSG2.0 Ping 1.0\n".getBytes())));
		assertThrows(IOException.class, () -> new MessageSink(new ByteArrayInputStream("EMSG3.0 Ping".getBytes())));
		MessageSink badEscape = new MessageSink(new ByteArrayInputStream("EMSG3.0 Ping 1.0\nk:a\\t\n:\n".getBytes()));
		assertThrows(IllegalStateException.class, badEscape::getNextParam);
		MessageSink badBlock = new MessageSink(new ByteArrayInputStream("EMSG3.0 Ping 1.0\n@4\n".getBytes()));
		assertThrows(IOException.class, badBlock::getNextParam);
		MessageSink shortBlock = new MessageSink(new ByteArrayInputStream("EMSG3.0 Ping 1.0\nb@4\nab".getBytes()));
		shortBlock.getNextParam();
		assertThrows(IOException.class, () -> shortBlock.readBlockData(new byte[4]));
	}

	@Test
	void lineSplitInsideAMultibyteCharacterDecodes() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageSource src = new MessageSource(out, "Ping");
		String value = "x".repeat(195) + "\u00e9\u20ac" + "y".repeat(300);
		src.addParam("k", value);
		src.endMessage();
		assertEquals(value, sink(out).getParamValue("k"));
	}

	@Test
	void parameterMapConvertsAndRaisesErrors() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageSource src = new MessageSource(out, "Reply");
		src.addParam("i", "12");
		src.addParam("bad", "1.5");
		src.addParam("d", "2.5");
		src.addParam("b", "TRUE");
		src.addParam("list", "a,,b");
		src.addBlockParam("blk", "lines\nhere".getBytes(), 10);
		src.endMessage();
		MGParameterMap map = new MGParameterMap(sink(out));
		assertEquals(12, map.getParamAsInt("i", 0));
		assertEquals(7, map.getParamAsInt("bad", 7));
		assertEquals(7, map.getParamAsInt("none", 7));
		assertEquals(2.5, map.getParamAsDouble("d", 0), 0.0);
		assertTrue(map.getParamAsBool("b"));
		assertFalse(map.getParamAsBool("i"));
		assertEquals(2, map.getParamAsVector("list", ",").size());
		assertEquals("here", map.getParamAsVector("blk", "\n").get(1));
		assertNull(map.getParamAsTokens("none", ","));

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		MessageSource e = new MessageSource(err, "Reply");
		e.addParam("ok", "1");
		e.addParam("ResponseError", "it failed");
		e.endMessage();
		assertEquals("it failed", assertThrows(MGException.class, () -> new MGParameterMap(sink(err))).getMessage());
		assertEquals("1", MGParameterMap.getOneStringParamValue(sink(err), "ok"));
		assertThrows(MGException.class, () -> MGParameterMap.getOneStringParamValue(sink(err), "missing"));
	}

	@Test
	void binaryStreamReaderReadsBothByteOrders() throws Exception
	{
		byte[] data = { (byte) 0xff, (byte) 0xfe, 0, 1, 0, 2, 'h', 'i', 'a', 'b', 0 };
		BinaryStreamReader big = new BinaryStreamReader(new ByteArrayInputStream(data), true);
		assertEquals(0xfffe0001L, big.readFourByteInt());
		assertEquals("hi", big.read2ByteLengthString());
		assertEquals("ab", big.readNullTerminatedString());
		assertThrows(IOException.class, big::readTwoByteInt);
		BinaryStreamReader little = new BinaryStreamReader(new ByteArrayInputStream(data), false);
		assertEquals(0x0100feffL, little.readFourByteInt());
		assertEquals(0x0200, little.readTwoByteInt());
		byte[] reversed = new byte[2];
		new BinaryStreamReader(new ByteArrayInputStream(new byte[] { 1, 2 }), true).readBigEndianBytes(reversed);
		assertArrayEquals(new byte[] { 2, 1 }, reversed);
		byte[] part = new byte[4];
		ByteArrayInputStream three = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
		new BinaryStreamReader(three, true).readBigEndianBytes(part, 2);
		assertArrayEquals(new byte[] { 2, 1, 0, 0 }, part);
		assertEquals(3, three.read());

		// a stream that hands over one byte a read
		InputStream trickle = new FilterInputStream(new ByteArrayInputStream(data)) {
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1));
			}
		};
		BinaryStreamReader slow = new BinaryStreamReader(trickle, true);
		assertEquals(0xfffe0001L, slow.readFourByteInt());
		assertEquals("hi", slow.read2ByteLengthString());
	}

	@Test
	void mrlBuilderEncodesScriptAndParameters() throws Exception
	{
		MRLBuilder mrl = new MRLBuilder();
		assertThrows(IOException.class, mrl::constructMRL);
		mrl.setScript("Dir/My Script.ms");
		mrl.setParam("a", "x&y=z");
		mrl.setParam("gone", "1");
		mrl.setParam("gone", null);
		String url = mrl.constructMRL();
		assertTrue(url.startsWith("/mgen/Dir%2FMy+Script.ms?"));
		String query = url.substring(url.indexOf('?') + 1);
		assertEquals(2, query.split("&").length);
		assertTrue(query.contains("f=main"));
		assertTrue(query.contains("a=" + "x%26y%3Dz"));
		assertEquals("x&y=z", URLDecoder.decode("x%26y%3Dz", "UTF-8"));
		mrl.setImageServerRoot("/other");
		assertTrue(mrl.constructMRL().startsWith("/other/"));
	}
}
