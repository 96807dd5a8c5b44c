/*
 * Writes proof-sheet definitions as XML to a temp folder and reads them with ProofSheet. The
 * sheets are then rendered to PDFs inspected with PdfReader, or the image sizes the layout chose
 * are written out and read back with DOMHelper. A definition holds PARAMS, an optional HEADER and
 * FOOTER, and BLOCKS, each block stacking IMAGELINE and TEXTLINE entries. The tests cover paging
 * over a 1 by 2 grid, text substitution, page ranges, scaling of images and fonts to fit, and read
 * errors.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lowagie.text.pdf.PdfReader;
import com.zenvonor.util.DOMHelper;

/** Proof sheets read from XML, rendered to PDF or measured. */
class ProofSheetTest
{
	@TempDir File mDir;

	File image(String name, int w, int h) throws Exception
	{
		File f = new File(mDir, name);
		// A blank RGB PNG of the given pixel size, since only its dimensions matter to the layout.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	ProofSheet sheet(String params, String header, String blocks) throws Exception
	{
		File def = new File(mDir, "sheet.xml");
		// read runs here, so a bad definition or a missing image fails inside this helper, before
		// any render.
		Files.writeString(def.toPath(), "<PROOFSHEET><PARAMS>" + params + "</PARAMS>" + header + "<BLOCKS>" + blocks + "</BLOCKS></PROOFSHEET>");
		ProofSheet sheet = new ProofSheet();
		sheet.read(def.getPath());
		return sheet;
	}

	String imageBlock(File image)
	{
		// The tab splits the text, so the page content holds "Name:" and the file name as separate
		// strings.
		return "<BLOCK><IMAGELINE><FILE>" + image + "</FILE></IMAGELINE><TEXTLINE><TEXT>Name:\t" + image.getName() + "</TEXT></TEXTLINE></BLOCK>";
	}

	/**
	 * One row of two columns gives two blocks a page, so three image blocks need two pages.
	 */
	static final String GRID = "<PAGE_ROWS>1</PAGE_ROWS><PAGE_COLUMNS>2</PAGE_COLUMNS>";
	/**
	 * {TODAY}, {PAGE} and {PAGES} are expanded at render time; LOGO is replaced with a real image
	 * path before use.
	 */
	static final String HEADER = "<HEADER><LEFT><TEXTLINE><TEXT>{TODAY}</TEXT></TEXTLINE></LEFT>"
		+ "<MIDDLE><IMAGELINE><FILE>LOGO</FILE></IMAGELINE></MIDDLE></HEADER>"
		+ "<FOOTER><RIGHT><TEXTLINE><TEXT>Page {PAGE} of {PAGES}</TEXT></TEXTLINE></RIGHT></FOOTER>";

	String threeBlocks() throws Exception
	{
		return imageBlock(image("a.png", 100, 50)) + imageBlock(image("b.png", 60, 60)) + imageBlock(image("c.png", 80, 40));
	}

	@Test
	void renderWritesPagesWithTheTextExpanded() throws Exception
	{
		String header = HEADER.replace("LOGO", image("logo.png", 40, 20).getPath());
		File pdf = new File(mDir, "sheet.pdf");
		// PRICE and FOLDER are custom params that a block's text refers to in braces; that fourth,
		// text-only block shares page two with c.png.
		sheet(GRID + "<PRICE>US$ 25</PRICE><FOLDER>C:\\proofs\\spring</FOLDER>", header,
			threeBlocks() + "<BLOCK><TEXTLINE><TEXT>{PRICE} in {FOLDER}</TEXT></TEXTLINE></BLOCK>").render(pdf.getPath());

		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		String page1 = new String(reader.getPageContent(1), "ISO-8859-1");
		String page2 = new String(reader.getPageContent(2), "ISO-8859-1");
		Calendar now = Calendar.getInstance();
		// {TODAY} renders as MM/DD/YYYY from the local calendar, with the month plus one because
		// Calendar months start at zero.
		assertTrue(page1.contains(String.format("(%02d/%02d/%04d)", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR))), page1);
		assertTrue(page1.contains("(Page 1 of 2)"), page1);
		assertTrue(page1.contains("(Name:)") && page1.contains("(a.png)") && page1.contains("(b.png)"), page1);
		assertTrue(page2.contains("(Page 2 of 2)") && page2.contains("(c.png)"), page2);
		// PDF strings escape backslashes, so each backslash of the folder path appears doubled,
		// written four times in this Java literal.
		assertTrue(page2.contains("(US$ 25 in C:\\\\proofs\\\\spring)"), page2);
	}

	@Test
	void imageSizesAreWrittenUnderTheirElements() throws Exception
	{
		String header = HEADER.replace("LOGO", image("logo.png", 40, 20).getPath());
		ProofSheet sheet = sheet(GRID, header, threeBlocks());
		sheet.render(new File(mDir, "first.pdf").getPath());
		File sizes = new File(mDir, "sizes.xml");
		// Sizes are written after a render and repeat the definition's elements with WIDTH and
		// HEIGHT added under each image line.
		sheet.imageSizes(sizes.getPath());

		Element root = DOMHelper.loadDocument(sizes.getPath()).getDocumentElement();
		assertEquals(3, root.getElementsByTagName("BLOCK").getLength());
		Element first = (Element) root.getElementsByTagName("BLOCK").item(0);
		assertEquals("100", DOMHelper.getNodeValue(DOMHelper.getElementByTagName(first, "WIDTH")));
		assertEquals("50", DOMHelper.getNodeValue(DOMHelper.getElementByTagName(first, "HEIGHT")));
		// Header and footer are repeated per page, so two pages give two of each.
		assertEquals(2, root.getElementsByTagName("HEADER").getLength());
		for (int page = 0; page < 2; page++) {
			Element logo = (Element) ((Element) ((Element) root.getElementsByTagName("HEADER").item(page))
				.getElementsByTagName("MIDDLE").item(0)).getElementsByTagName("IMAGELINE").item(0);
			assertEquals("40", DOMHelper.getNodeValue(DOMHelper.getElementByTagName(logo, "WIDTH")));
		}
		assertEquals(2, root.getElementsByTagName("FOOTER").getLength());
		// Five image lines: the three blocks plus the logo on each of the two pages.
		assertEquals(5, root.getElementsByTagName("IMAGELINE").getLength());
	}

	@Test
	void pageRangesAreChecked() throws Exception
	{
		ProofSheet sheet = sheet(GRID, "", threeBlocks());
		String pdf = new File(mDir, "range.pdf").getPath();
		// Pages count from 1, so first page 0 fails, as does first page 3 of 2 or last page 3; the
		// reason is on the cause.
		assertEquals("Invalid page range (first page invalid)", assertThrows(ProofSheetException.class, () -> sheet.render(pdf, 0, 1)).getCause().getMessage());
		assertEquals("Invalid page range (first page invalid)", assertThrows(ProofSheetException.class, () -> sheet.render(pdf, 3, 3)).getCause().getMessage());
		assertEquals("Invalid page range (last page invalid)", assertThrows(ProofSheetException.class, () -> sheet.render(pdf, 1, 3)).getCause().getMessage());
		// Last page 0 means through the end, so rendering from page 2 gives one page.
		sheet.render(pdf, 2, 0);
		assertEquals(1, new PdfReader(pdf).getNumberOfPages());
		sheet.render(pdf, 1, 2);
		assertEquals(2, new PdfReader(pdf).getNumberOfPages());
	}

	@Test
	void blocksAreScaledToTheColumnAndPage() throws Exception
	{
		File wide = image("wide.png", 2000, 100), tall = image("tall.png", 100, 2000);
		File sizes = new File(mDir, "scaled.xml");
		sheet("<PAGE_ROWS>1</PAGE_ROWS><PAGE_COLUMNS>2</PAGE_COLUMNS>", "",
			"<BLOCK><IMAGELINE><FILE>" + wide + "</FILE></IMAGELINE></BLOCK><BLOCK><IMAGELINE><FILE>" + tall + "</FILE></IMAGELINE></BLOCK>")
			.imageSizes(sizes.getPath());
		Document doc = DOMHelper.loadDocument(sizes.getPath());
		// The Letter page is 612 points wide; less 72 of margins that leaves 540, less the
		// 36-point gap leaves 504, split in two for 252. The height is 792 less 72 less two
		// 36-point gaps, 648.
		int wideWidth = Integer.parseInt(doc.getElementsByTagName("WIDTH").item(0).getTextContent());
		int tallHeight = Integer.parseInt(doc.getElementsByTagName("HEIGHT").item(1).getTextContent());
		// Letter page, half-inch margins, two columns half an inch apart: 252 points a column.
		assertEquals(252, wideWidth);
		// 10 inches of page less the half-inch header and footer gaps: 648 points.
		assertEquals(648, tallHeight);

		// Beside a 200-point middle image, a 150-point left one leaves 20 points of the 540-point
		// header: it shrinks to keep the default half inch (36 points) between them.
		sheet("", "<HEADER><LEFT><IMAGELINE><FILE>" + image("left.png", 150, 10) + "</FILE></IMAGELINE></LEFT><MIDDLE><IMAGELINE><FILE>"
			+ image("middle.png", 200, 10) + "</FILE></IMAGELINE></MIDDLE></HEADER>", "<BLOCK><TEXTLINE><TEXT>x</TEXT></TEXTLINE></BLOCK>").imageSizes(sizes.getPath());
		Element left = (Element) DOMHelper.loadDocument(sizes.getPath()).getElementsByTagName("LEFT").item(0);
		// The centered 200-point middle image leaves 170 points each side, and 170 less the
		// 36-point gap is 134.
		assertEquals("134", DOMHelper.getNodeValue(DOMHelper.getElementByTagName(left, "WIDTH")));

		// text taller than the page beside a small image: the image shrinks with the text
		sheet("<PAGE_ROWS>1</PAGE_ROWS><PAGE_COLUMNS>1</PAGE_COLUMNS>", "", "<BLOCK><IMAGELINE><FILE>" + image("small.png", 20, 20)
			+ "</FILE></IMAGELINE>" + "<TEXTLINE><TEXT>line</TEXT></TEXTLINE>".repeat(100) + "</BLOCK>").imageSizes(sizes.getPath());
		int smallHeight = Integer.parseInt(DOMHelper.loadDocument(sizes.getPath()).getElementsByTagName("HEIGHT").item(0).getTextContent());
		// A hundred text lines overflow the page, so the whole block shrinks and the 20-pixel
		// image ends under 20.
		assertTrue(smallHeight > 0 && smallHeight < 20, String.valueOf(smallHeight));

		File pdf = new File(mDir, "text.pdf");
		// FONT_SIZE 60 does not fit a quarter-width column, so the font shrinks down to
		// FONT_MINSIZE; " 20 Tf" is the PDF operator setting a 20-point font.
		sheet("<PAGE_ROWS>1</PAGE_ROWS><PAGE_COLUMNS>4</PAGE_COLUMNS><FONT_SIZE>60</FONT_SIZE><FONT_MINSIZE>20</FONT_MINSIZE>", "",
			"<BLOCK><TEXTLINE><TEXT>a very long line of text</TEXT></TEXTLINE></BLOCK>").render(pdf.getPath());
		assertTrue(new String(new PdfReader(pdf.getPath()).getPageContent(1), "ISO-8859-1").contains(" 20 Tf"));
	}

	@Test
	void unreadableDefinitionsAndMissingImagesAreErrors() throws Exception
	{
		ProofSheetException missingDef = assertThrows(ProofSheetException.class, () -> new ProofSheet().read(new File(mDir, "none.xml").getPath()));
		// A missing definition fails with its own message; a missing image or an image line
		// without FILE fails at read time with the reason on the cause.
		assertEquals("Failed to read proofsheet definition file", missingDef.getMessage());
		ProofSheetException missingImage = assertThrows(ProofSheetException.class,
			() -> sheet("", "", imageBlock(new File(mDir, "gone.png"))));
		assertEquals("Could not load image file", missingImage.getCause().getMessage());
		ProofSheetException noFile = assertThrows(ProofSheetException.class,
			() -> sheet("", "", "<BLOCK><IMAGELINE/></BLOCK>"));
		assertEquals("No file was specified for an image line", noFile.getCause().getMessage());
	}
}
