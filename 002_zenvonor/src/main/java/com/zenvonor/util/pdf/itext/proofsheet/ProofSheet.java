package com.zenvonor.util.pdf.itext.proofsheet;

import com.braju.format.Format;
import com.zenvonor.util.Rect;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProofSheet extends ProofSheetNode {

	/**
	 * Construct a new proof sheet.
	 */
	public ProofSheet() {
		super(null);
		// Every node's parameters chain up to this set, which in turn chains to the shared
		// defaults.
		mParams = new Params(Params.getDefaultParams());
		mHeader = new HeaderFooter(this, true);
		mFooter = new HeaderFooter(this, false);
		mBlocks = new BlockGrid(this);
	}

	/**
	 * Read proof sheet definition from the XML file.
	 * 
	 * @param fileName File to read from
	 * @throws ProofSheetException 
	 */
	public void read(String fileName) throws ProofSheetException {

		try {
			// Do not resolve external entities while parsing the definition file
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are not loaded while the definition file is
			// parsed.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			org.w3c.dom.Document doc = factory.newDocumentBuilder()
				.parse(new File(fileName));
			
			// Only top-level PROOFSHEET elements are read. Anything else at the root is ignored.
			for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
	
				if (child.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				
				String nodeName = child.getNodeName();
				if (!nodeName.equals("PROOFSHEET")) {
					continue;
				}
				
				for (Node child1 = child.getFirstChild(); child1 != null; child1 = child1.getNextSibling()) {
					
					if (child1.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
	
					nodeName = child1.getNodeName();
					
					// Child elements with other names are skipped without error.
					if (nodeName.equals("PARAMS")) {
						mParams.read(child1);
					}
					
					else if (nodeName.equals("HEADER")) {
						mHeader.read(child1);
					}

					else if (nodeName.equals("FOOTER")) {
						mFooter.read(child1);
					}
					
					else if (nodeName.equals("BLOCKS")) {
						mBlocks.read(child1);
					}
				}
			}
		}
		catch (Exception e) {
			throw new ProofSheetException("Failed to read proofsheet definition file", e);
		}
	}

	/**
	 * Render proof sheet pages.
	 * 
	 * @param fileName Output file name
	 * @param firstPage First page to render
	 * @param lastPage Last page to render
	 * @throws ProofSheetException 
	 */
	public void render(String fileName, int firstPage, int lastPage) throws ProofSheetException {
		process(fileName, firstPage, lastPage, kOp_Render);
	}
	
	/**
	 * Render a single proof sheet page.
	 * 
	 * @param fileName
	 * @param page
	 * @throws ProofSheetException
	 */
	public void render(String fileName, int page) throws ProofSheetException {
		render(fileName, page, page);
	}
	
	/**
	 * Render the whole proof sheet.
	 * 
	 * @param fileName
	 * @throws ProofSheetException
	 */
	public void render(String fileName) throws ProofSheetException {
		render(fileName, 1, -1);
	}
	
	/**
	 * Calculate image sizes without actual rendering.
	 * 
	 * @param fileName XML containing image sizes
	 * @param firstPage
	 * @param lastPage
	 * @throws ProofSheetException
	 */
	public void imageSizes(String fileName, int firstPage, int lastPage) throws ProofSheetException {
		process(fileName, firstPage, lastPage, kOp_ImageSizes);
	}
	
	/**
	 * Calculate image sizes of a single page without actual rendering.
	 * 
	 * @param fileName
	 * @param page
	 * @throws ProofSheetException
	 */
	public void imageSizes(String fileName, int page) throws ProofSheetException {
		imageSizes(fileName, page, page);
	}

	/**
	 * Calculate image sizes of the whole proof sheet without actual rendering.
	 * 
	 * @param fileName
	 * @throws ProofSheetException
	 */
	public void imageSizes(String fileName) throws ProofSheetException {
		imageSizes(fileName, 1, -1);
	}
	
	/**
	 * Render proof sheet pages or calculate their image sizes.
	 * 
	 * @param fileName Output file name
	 * @param firstPage First page to process
	 * @param lastPage Last page to process
	 * @param operation kOp_Render or kOp_ImageSizes
	 * @throws ProofSheetException 
	 */
	private void process(String fileName, int firstPage, int lastPage, int operation) throws ProofSheetException {
				
		try {		
			// Get the proof sheet dimensions: the page left margin, top margin,
			// right margin and bottom margin, vertical and horizontal image count,
			// the page width and height
			mMargins = new Rect(
					Cursor.i2p(getParams().getFloat(Params.PAGE_LMARGIN)), 
					Cursor.i2p(getParams().getFloat(Params.PAGE_TMARGIN)),
					Cursor.i2p(getParams().getFloat(Params.PAGE_RMARGIN)),
					Cursor.i2p(getParams().getFloat(Params.PAGE_BMARGIN)));

			int rows = getParams().getInt(Params.PAGE_ROWS);
			int columns = getParams().getInt(Params.PAGE_COLUMNS);
			mPageWidth = Cursor.i2p(getParams().getFloat(Params.PAGE_WIDTH));
			mPageHeight = Cursor.i2p(getParams().getFloat(Params.PAGE_HEIGHT));
			
			// Calculate the first and last block indexes to render
			int blocksPerPage = rows * columns;
			// For example, 8 rows by 4 columns give 32 blocks per page, so page 2 starts at block
			// 32.
			int firstBlock = (firstPage - 1) * blocksPerPage;
			// A page below 1, or one past the last block, is rejected. With no blocks, every range
			// is rejected.
			if (firstBlock < 0 || firstBlock >= mBlocks.size()) {
				throw new ProofSheetException("Invalid page range (first page invalid)");
			}
			int lastBlock = mBlocks.size() - 1;
			// A last page below 1 means "through the final page". For example, 70 blocks at 32 per
			// page give 69 / 32 + 1 = 3.
			if (lastPage < 1) {
				lastPage = lastBlock / blocksPerPage + 1;
			}
			else if ((lastPage - 1) * blocksPerPage >= mBlocks.size()) {
				throw new ProofSheetException("Invalid page range (last page invalid)");
			}
			
			// Calculate the number of pages in the proof sheet and the
			// current date
			mParams.put("PAGES", lastBlock / blocksPerPage + 1);
			Calendar calendar = Calendar.getInstance();
			// TODAY is written as month/day/year with zero padding.
			mParams.put("TODAY", Format.sprintf("%02d/%02d/%04d", new Object[] {
				new Integer(calendar.get(Calendar.MONTH) + 1),
				new Integer(calendar.get(Calendar.DAY_OF_MONTH)),
				new Integer(calendar.get(Calendar.YEAR))
			}));

			// Document and writer
			com.lowagie.text.Document itextDoc = null;
			PdfWriter itextWriter = null;

			// Sizes document and blocks element
			org.w3c.dom.Document sizesDoc = null;
			Element sizesBlocksElem = null;
			
			// If the current operation is to render the proof sheet, create an iTEXT document
			// and open it. Otherwise, create a DOM document, and append the root and blocks elements
			// to it, to process image sizes only.
			if (operation == kOp_Render) {
				itextDoc = new com.lowagie.text.Document(new com.lowagie.text.Rectangle(mPageWidth, mPageHeight));
				// When rendering, the output file is opened here and receives the PDF.
				itextWriter = PdfWriter.getInstance(itextDoc, new FileOutputStream(fileName));
				itextDoc.open();
			}

			else if (operation == kOp_ImageSizes) {
				sizesDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element elem = sizesDoc.createElement("PROOFSHEET");
				sizesDoc.appendChild(elem);
				
				sizesBlocksElem = sizesDoc.createElement("BLOCKS");
				elem.appendChild(sizesBlocksElem);
			}
			
			// Process the proof sheet page-by-page
			for (int page = firstPage; page <= lastPage; page++) {
				
				// Create a new page for every consequent page
				if (itextDoc != null && page > firstPage) {
					itextDoc.newPage();
				}
				
				// When rendering, the sizes arguments are null. When computing sizes, the content
				// byte is null.
				processPage(
						itextWriter == null ? null : itextWriter.getDirectContent(),
						sizesDoc,
						sizesBlocksElem,
						page);
			}

			// If an iTEXT document is open - close it now.
			if (itextDoc != null) {
				itextDoc.close();
			}
			
			// If a sizes document is defined - get a DOM transformer and output the sizes DOM document.
			if (sizesDoc != null) {
				// The sizes XML is written to the same fileName parameter that rendering uses for
				// the PDF.
				Transformer tr = TransformerFactory.newInstance().newTransformer();
				DOMSource source = new DOMSource(sizesDoc);
				File f = new File(fileName);
				StreamResult result = new StreamResult(f);
				tr.transform(source, result);
			}
		}
		catch (Exception e) {
			// Every failure, including I/O and XML errors, is wrapped with the original as its
			// cause.
			throw new ProofSheetException("An error occured during page rendering", e);
		}
	}
	
	/**
	 * Render a single proof sheet page
	 * 
	 * @param cb Content byte
	 * @param sizesDoc Sizes document
	 * @param sizesBlocksElem Sizes blocks element
	 * @param pageNumber Current page number
	 * @throws ProofSheetException
	 */
	private void processPage(
			PdfContentByte cb,
			org.w3c.dom.Document sizesDoc,
			Element sizesBlocksElem,
			int pageNumber)
			throws ProofSheetException {
		
		// Put the page number into the parameters set
		mParams.put("PAGE", pageNumber);
		
		// Create the main cursor
		Cursor mainCursor = new Cursor(cb, sizesDoc, sizesBlocksElem, mPageWidth, mPageHeight, pageNumber);
		// The cursor starts as the area inside the page margins.
		mainCursor.set(mMargins.l, mMargins.t, mPageWidth - mMargins.r, mPageHeight - mMargins.b);
		mainCursor.push();
		
		// Bound header and footer to get their height and then bound the main blocks set
		// in the remaining area.
		mHeader.bound(mainCursor);
		mFooter.bound(mainCursor);
		mainCursor.set(
				mainCursor.x(), 
				mMargins.t + mHeader.getHeight(), 
				mainCursor.lx(), 
				mPageHeight - mMargins.b - mFooter.getHeight());
		mBlocks.bound(mainCursor);
		
		// Popping and pushing again restores the full margin box before rendering starts.
		mainCursor.pop();
		mainCursor.push();
		
		// Render header, footer and the blocks
		mHeader.render(mainCursor);
		
		// The cursor origin moves to the top of the footer, which sits just above the bottom
		// margin.
		mainCursor.set(mainCursor.x(), mPageHeight - mMargins.b - mFooter.getHeight());
		mFooter.render(mainCursor);
		
		mainCursor.set(
				mainCursor.x(), 
				mMargins.t + mHeader.getHeight(), 
				mainCursor.lx(), 
				mPageHeight - mMargins.b - mFooter.getHeight());
		mBlocks.render(mainCursor);
		
		mainCursor.pop();
	}
 
	// Proof sheet processing operations
	private final int kOp_Render = 1;
	private final int kOp_ImageSizes = 2;
	
	// Header and footer
	private HeaderFooter mHeader;
	private HeaderFooter mFooter;
	
	// Blocks grid
	private BlockGrid mBlocks;
	
	// Margins
	private Rect mMargins;
	
	// Page dimensions (in points)
	private float mPageWidth;
	private float mPageHeight;
}
