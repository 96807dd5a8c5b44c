package com.zenvonor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Miscellaneous helper functions
 *
 */
public class DOMHelper
{
	/**
	 * Steps through only the direct element children of a node. Text, comment and other child
	 * nodes are skipped, and a node that is not an Element gives no items at all.
	 */
	public static class ElementEnumerator implements Enumeration
	{
		// ---------------------------------------------------------------------------------------------
		// members
		// ---------------------------------------------------------------------------------------------

		private NodeList children = null;
		private int offset 		  = 0;
		private Element next	  = null;

		// ---------------------------------------------------------------------------------------------
		// constructor
		// ---------------------------------------------------------------------------------------------

		public ElementEnumerator(Node node)
		{
			if (node instanceof Element)
			{
				this.children = node.getChildNodes();
			}
		}
		
		// ---------------------------------------------------------------------------------------------
		// has more elements
		// ---------------------------------------------------------------------------------------------

		public boolean hasMoreElements()
		{
			// not yet determined next element yet?
			if (next == null && children != null)
			{
				// Scans forward from offset to the next element and caches it in next, so calling
				// hasMoreElements several times does not skip any item.
				while (offset < children.getLength())
				{					
					Node node = children.item(offset);
					offset++;
					
					if (node instanceof Element)
					{
						next = (Element) node;
						return true;
					}
				}
			}
			return next != null;			
		}
		
		// ---------------------------------------------------------------------------------------------
		// next element
		// ---------------------------------------------------------------------------------------------

		public Object nextElement()
		{
			if (next == null)
			{
				if (!hasMoreElements())
					throw new NoSuchElementException();
			}
			
			Element e = next;
			// Clearing next makes the following call scan again from offset.
			next = null;			
			return e;
		}
		

		// ---------------------------------------------------------------------------------------------
		// next element
		// ---------------------------------------------------------------------------------------------

		public Element next()
		{
			return (Element) nextElement();
		}
	}
	
	/**
	 * Add a node with the given name and given text value to
	 * the root node
	 *
	 */
	public static Element addTextNode(Document document, Node root, String name, String value)
	{
		// add a node with name and text value
		Element element = document.createElement(name);
		element.appendChild(document.createTextNode(value));
		root.appendChild(element);
		
		return element;
	}
	
	/**
	 * Add a node with the given name and given CDATA value to
	 * the root node
	 *
	 */
	public static Element addCDATANode(Document document, Node root, String name, String value)
	{
		// add a node with name and CDATA value
		Element element = document.createElement(name);
		element.appendChild(document.createCDATASection(value));
		root.appendChild(element);
		
		return element;
	}

	/**
	 * Get value for a given XML node
	 * 
	 * @param node - node 
	 * @return value of a given node in a String
	 */
	public static String getNodeValue(Node node) 
	{
		// Joins the direct text and CDATA children of a node. Text is trimmed piece by piece,
		// CDATA is kept exactly as it is, and child elements are ignored. A node with no such
		// children gives "".
		StringBuffer buf = new StringBuffer();
		for (Node next = node.getFirstChild(); next != null; next = next.getNextSibling()) 
		{
			short nodeType = next.getNodeType();
	        if (nodeType == Node.CDATA_SECTION_NODE) 
	        	buf.append(next.getNodeValue());
	        else 
	        	if (nodeType == Node.TEXT_NODE) 
	        		buf.append(next.getNodeValue().trim());
		}
		
		return buf.toString();
	}
	
	/**
	 * Creates a parser that does not resolve external entities or DTDs.
	 */
	private static DOMParser createParser() throws SAXException
	{
		DOMParser parser = new DOMParser();
		// External general entities, external parameter entities and external DTDs are all
		// switched off, so parsing does not load external resources through them.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parser;
	}
	
	/**
	 * Parses the XML document using the default parser.
	 *
	 * @param filename the path to the document to be loaded
	 * @return the parsed XML Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document loadDocument(String filename) throws IOException, SAXException 
	{
		FileInputStream in = null;
		try 
		{
			in = new FileInputStream(filename);
			
			// create parser and parse
			DOMParser parser = createParser();        
			parser.parse(new InputSource(in));
			
			// return document
			Document doc = parser.getDocument();
			// The stream is closed twice on success, once here and once again in finally.
			in.close();
			
			return doc;
		} 
		finally 
		{
			if (in != null) in.close();
		}
	}

	
	/**
	 * Parses the XML document using the default parser.
	 *
	 * @param in - input stream
	 * @return the parsed XML Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document loadDocument(InputStream in) throws IOException, SAXException 
	{	
		DOMParser parser = createParser();        
		parser.parse(new InputSource(in));
		return parser.getDocument();
	}
	
	/**
	 * Parses the XML document from a string using the default parser.
	 *
	 * @param s the string containing XML data
	 * @return the parsed XML Document
	 * @throws IOException
	 * @throws SAXException
	 */
	public static Document loadDocumentFromString(String s) throws IOException, SAXException 
	{	
		DOMParser parser = createParser();        
		parser.parse(new InputSource(new StringReader(s)));
		return parser.getDocument();
	}
	
	/**
	 * Gets the single descendant element of the given parent element
	 * which matches the given tag name.
	 *
	 * @return the element of type tagName, or null if there is not exactly one
	 */
	public static Element getElementByTagName(Element parent, String tagName) 
	{
		NodeList l = parent.getElementsByTagName(tagName);
		// getElementsByTagName searches all descendants, not only direct children. Null is
		// returned both when there is no match and when there are several.
		if (l.getLength() != 1) return null;
		return (Element) l.item(0);
	}
}
