/*
 * Wraps JAXP DOM parsing, Xalan XPath selection, serialization and XSL transformation around one
 * current Document held in mDocument. The read methods parse a file or string with a
 * DocumentBuilder that is built on first use from the flag fields and then kept. The result
 * becomes the current document, and the no-argument overloads of write, print, select,
 * clearWhitespace and removeNamespace act on it. Output goes through one cached Transformer whose
 * indent and declaration settings are read only when it is created, so set the flags before the
 * first parse or output. Only xml2html is synchronized; the other methods read and replace the
 * shared fields without locking.
 */
package de.pellerio.md.base.xml;

import de.pellerio.md.base.BaseClass;
import de.pellerio.md.base.Timers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLDomParser {
	static Logger logger = Logger.getLogger(XMLDomParser.class);

	public XMLDomParser() {
		super();
	}

	/**
	 * Parsing happens during construction, so the flag defaults are used and the factory and
	 * builder are cached before any setter can run.
	 */
	public XMLDomParser(String filename) throws Exception {
		this();
		mDocument = this.read(filename);
	}

	public XMLDomParser(File file) throws Exception {
		this();
		mDocument = this.read(file);
	}

	public XMLDomParser(Document document) {
		this();
		mDocument = document;
	}

	public Document read(String filename) throws Exception {
		return read(new File(filename));
	}

	/**
	 * mDocument is cleared first, so after a failed parse getDocument returns null rather than the
	 * previous tree. The builder is fetched before the stream opens, so a configuration error
	 * leaves no file open, and the finally block closes the stream even when parse throws.
	 */
	public Document read(File file) throws Exception {
		mDocument = null;
		if (file == null) {
			throw new IllegalArgumentException("Undefined file.");
		}

		DocumentBuilder builder = getDocumentBuilder();

		FileInputStream inFile = new FileInputStream(file);
		try {
			InputSource inSource = new InputSource(inFile);
			mDocument = builder.parse(inSource);
		} finally {
			inFile.close();
		}
		// normalize merges adjacent text nodes and drops empty ones, so later text lookups see one
		// node per run of text.
		if (mNormalize)
			mDocument.normalize();
		return mDocument;
	}

	public Document readString(String xmlString) throws Exception {
		mDocument = null;

		if (xmlString == null || xmlString.length() == 0) {
			throw new IllegalArgumentException("Undefined Input String.");
		}

		DocumentBuilder builder = getDocumentBuilder();
		InputSource inSource = new InputSource(new StringReader(xmlString));
		mDocument = builder.parse(inSource);

		if (mNormalize)
			mDocument.normalize();

		return mDocument;
	}

	/**
	 * Unlike read and readString, this does not clear mDocument first and does not normalize. A
	 * null buffer fails with a NullPointerException from toString.
	 */
	public Document readBuffer(StringBuffer buf) throws Exception {
		DocumentBuilder builder = getDocumentBuilder();
		mDocument = builder.parse(new InputSource(new StringReader(buf.toString())));

		return mDocument;
	}

	/**
	 * The timer is ended in the outer finally, so it closes even when serialization fails, and its
	 * label includes the file path. The inner finally closes the output stream.
	 */
	public void write(Document document, File file) throws Exception {
		String note = "Write W3C Document to file";
		try {
			Timers.startTimer(note);
			DOMSource source = new DOMSource(document);
			FileOutputStream os = new FileOutputStream(file);
			try {
				StreamResult result = new StreamResult(os);
				Transformer t = getSerializer();
				t.transform(source, result);
			} finally {
				os.close();
			}
		} finally {
			Timers.endTimer(note + ": " + file);
		}
	}

	public String writeString() throws Exception {
		return writeString(mDocument);
	}

	/**
	 * Uses the shared serializer, so indentation and the XML declaration follow the flag values in
	 * effect when that serializer was first created.
	 */
	public String writeString(Document document) throws Exception {
		String res = "";
		DOMSource source = new DOMSource(document);
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		Transformer t = getSerializer();
		t.transform(source, result);
		res = sw.getBuffer().toString();
		sw.close();
		return res;
	}

	public void print() throws Exception {
		print(mDocument);
	}

	public void print(Document document) throws Exception {
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(System.out);
		Transformer t = getSerializer();
		t.transform(source, result);
	}

	/**
	 * Calls with a static Document type go to print(Document); anything else lands here and must
	 * be a Node, or the cast throws ClassCastException.
	 */
	public void print(Object node) throws Exception {
		DOMSource source = new DOMSource((Node) node);
		StreamResult result = new StreamResult(System.out);
		Transformer t = getSerializer();
		t.transform(source, result);
	}

	public void write(File file) throws Exception {
		write(mDocument, file);
	}

	public void write(Document document, String filename) throws Exception {
		write(document, new File(filename));
	}

	public void write(String filename) throws Exception {
		write(mDocument, filename);
	}

	/**
	 * The flags are copied into the factory only when it is created. Later setter calls do not
	 * change this factory.
	 */
	public DocumentBuilderFactory getFactory() throws Exception {
		if (mFactory == null) {
			mFactory = DocumentBuilderFactory.newInstance();

			mFactory.setNamespaceAware(mNamespaceAware);
			mFactory.setValidating(mValidating);
			mFactory.setIgnoringComments(mIgnoringComments);
			mFactory.setIgnoringElementContentWhitespace(mIgnoringWhitespace);
			// Keep external general entities from being pulled into parsed documents.
			mFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		return mFactory;
	}

	/**
	 * The cached builder keeps the old factory's settings. A parse only uses the new factory after
	 * setDocumentBuilder(null).
	 */
	public void setFactory(DocumentBuilderFactory factory) {
		mFactory = factory;
	}

	public Node selectSingleNode(String xpath) throws Exception {
		return selectSingleNode(mDocument, xpath);
	}

	public Node selectSingleNode(Node target, String xpath) throws Exception {
		if (checkArguments(target, xpath)) {
			return XPathAPI.selectSingleNode(target, xpath);
		} else
			return null;
	}

	public NodeList selectNodeList(String xpath) {
		return selectNodeList(mDocument, xpath);
	}

	/**
	 * Every exception is caught here, including the IllegalArgumentException from checkArguments.
	 * It is logged and null is returned, so callers must check for null.
	 */
	public NodeList selectNodeList(Node target, String xpath) {
		NodeList nodeList = null;
		try {
			if (checkArguments(target, xpath))
				nodeList = XPathAPI.selectNodeList(target, xpath);

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return nodeList;
	}

	public boolean validateXPath(String xpath) {
		return validateXPath(mDocument, xpath);
	}

	/**
	 * Runs the expression against the target and reports true if evaluation completed. Only
	 * TransformerException becomes false; a null target or empty xpath still throws
	 * IllegalArgumentException.
	 */
	public boolean validateXPath(Node target, String xpath) {
		boolean bRes = false;
		try {
			if (checkArguments(target, xpath)) {
				XPathAPI.selectNodeList(target, xpath);
				bRes = true;
			}

		} catch (TransformerException e) {
			if (logger.isDebugEnabled())
				logger.debug("Validating XPath " + BaseClass.str(xpath) + ", Exception: " + e.getMessageAndLocation());
		}
		return bRes;
	}

	/**
	 * Searched for as plain text inside serialized XML, not as a namespace-aware lookup.
	 */
	private final String NAMESPACE_PREFIX = "xmlns";

	private Transformer mTransformer = null;

	private DocumentBuilderFactory mFactory = null;

	private DocumentBuilder mDocumentBuilder = null;

	/**
	 * Current document shared by every no-argument overload and replaced by each read method and
	 * by removeNamespace().
	 */
	private Document mDocument = null;

	private boolean mNamespaceAware = false;

	private boolean mValidating = false;

	private boolean mIgnoringComments = true;

	private boolean mIgnoringWhitespace = true;

	private boolean mOutputIndent = true;

	private boolean mOutputOmitXMLDeclaration = false;

	private boolean mNormalize = true;

	/**
	 * Either throws or returns true.
	 */
	private boolean checkArguments(Object target, String xpath) throws IllegalArgumentException {
		if (target == null)
			throw new IllegalArgumentException("Undefined argument: target.");

		if (xpath == null || xpath.length() == 0)
			throw new IllegalArgumentException("Undefined argument: xpath.");

		return true;
	}

	public void clearWhitespace() {
		clearWhitespace(mDocument);
	}

	/**
	 * The previous sibling is saved before any removal, so removing the current node does not
	 * break the backward walk. Example: children [text "\n  ", element, text "x"] keeps "x",
	 * recurses into the element and removes the whitespace text. The pattern also matches empty
	 * text. CDATA sections are left untouched.
	 */
	public void clearWhitespace(Node node) {
		// Walk the children backwards so removals do not disturb the traversal.
		Node cursor = node.getLastChild();
		while (cursor != null) {
			Node previous = cursor.getPreviousSibling();
			if (cursor.getNodeType() == Node.TEXT_NODE) {
				String nodeValue = cursor.getNodeValue();
				if (nodeValue.matches("\\s*")) {
					node.removeChild(cursor);
				}
			}
			// Recursively clear whitespace from child Elements.
			else if (cursor.getNodeType() == Node.ELEMENT_NODE) {
				clearWhitespace(cursor);
			}
			cursor = previous;
		}
	}

	/**
	 * Cuts from the first "xmlns" up to the next ">" after it. For <a xmlns="u" b="1"> the cut
	 * text is xmlns="u" b="1", leaving <a >, so attributes after the declaration go too.
	 * replaceFirst treats the cut text as a regular expression. A -1 from BaseClass.indexOf
	 * returns the input unchanged.
	 */
	public String removeNamespace(String xmlString) throws Exception {
		int start = BaseClass.indexOf(xmlString, NAMESPACE_PREFIX);
		if (start != -1) {
			int end = BaseClass.indexOf(xmlString, ">", start);
			if (end != -1) {
				String namespace = xmlString.substring(start, end);
				xmlString = xmlString.replaceFirst(namespace, "");
			}
		}
		return xmlString;
	}

	/**
	 * Serializes the current document, strips the text the same way and reparses it with
	 * readString, which replaces mDocument and normalizes it. If no "xmlns" or closing ">" is
	 * found, the document stays as it was.
	 */
	public void removeNamespace() throws Exception {
		String xmlString = writeString();
		int start = BaseClass.indexOf(xmlString, NAMESPACE_PREFIX);
		if (start != -1) {
			int end = BaseClass.indexOf(xmlString, ">", start);
			if (end != -1) {
				String namespace = xmlString.substring(start, end);
				xmlString = xmlString.replaceFirst(namespace, "");

				readString(xmlString);
			}
		}
	}

	public String getRoot() throws Exception {
		return getRoot(mDocument);
	}

	/**
	 * Returns the name of the target's first child. On a Document that has a doctype, this is the
	 * doctype node's name rather than the root element's name. A target with no children throws
	 * NullPointerException.
	 */
	public String getRoot(Node target) throws Exception {
		return (target.getFirstChild()).getNodeName();
	}

	/**
	 * Non-null only for text and CDATA nodes; elements and null input give null.
	 */
	public String getValue(Node node) {
		String value = null;
		try {
			if (isTextNode(node))
				value = node.getNodeValue();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return value;
	}

	/**
	 * A new Transformer is compiled from the stylesheet location on each call. If the transform
	 * throws, htmlData is still null, so the timer is ended with a null label.
	 */
	public synchronized String xml2html(String xmlData, String xslFile) throws Exception {
		String note = "Convert XML to HTML String";
		String htmlData = null;
		try {
			Timers.startTimer(note);
			StreamSource xslSource = new StreamSource(xslFile);
			Transformer transformer = getTransformerFactory().newTransformer(xslSource);

			StreamSource xmlSource = new StreamSource(new StringReader(xmlData));
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			transformer.transform(xmlSource, result);
			htmlData = sw.getBuffer().toString();
		} finally {
			Timers.endTimer(htmlData == null ? null : note);
		}
		return htmlData;
	}

	public boolean isTextNode(Node node) {
		if (node == null)
			return false;
		short nodeType = node.getNodeType();
		if (nodeType == Node.CDATA_SECTION_NODE || nodeType == Node.TEXT_NODE) {
			return true;
		}
		return false;
	}

	/**
	 * The output flags are read only here, once. Changing them afterwards does not affect the
	 * cached serializer.
	 */
	private Transformer getSerializer() throws Exception {
		if (mTransformer == null) {
			mTransformer = getTransformerFactory().newTransformer();
			mTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					BaseClass.bool2YN(mOutputOmitXMLDeclaration));
			mTransformer.setOutputProperty(OutputKeys.INDENT, BaseClass.bool2YN(mOutputIndent));
		}
		return mTransformer;
	}

	private TransformerFactory mTransformerFactory = null;

	private TransformerFactory getTransformerFactory() {
		if (mTransformerFactory == null) {
			mTransformerFactory = TransformerFactory.newInstance();
		}
		return mTransformerFactory;
	}

	public boolean isNamespaceAware() {
		return mNamespaceAware;
	}

	public void setNamespaceAware(boolean namespaceAware) {
		mNamespaceAware = namespaceAware;
	}

	public boolean isValidating() {
		return mValidating;
	}

	public void setValidating(boolean validating) {
		mValidating = validating;
	}

	public boolean isIgnoringComments() {
		return mIgnoringComments;
	}

	public void setIgnoringComments(boolean ignoringComments) {
		mIgnoringComments = ignoringComments;
	}

	public boolean isIgnoringWhitespace() {
		return mIgnoringWhitespace;
	}

	public void setIgnoringWhitespace(boolean ignoringWhitespace) {
		mIgnoringWhitespace = ignoringWhitespace;
	}

	/**
	 * Creation errors are logged and then rethrown. The builder is then kept for all later reads
	 * and for createDocument.
	 */
	public DocumentBuilder getDocumentBuilder() throws Exception {
		if (mDocumentBuilder == null) {
			try {
				mDocumentBuilder = getFactory().newDocumentBuilder();
			} catch (Exception e) {
				logger.error(e.getMessage());
				throw e;
			}
		}
		return mDocumentBuilder;
	}

	/**
	 * Returns a new empty document without making it the current one.
	 */
	public Document createDocument() throws Exception {
		return getDocumentBuilder().newDocument();
	}

	public void setDocumentBuilder(DocumentBuilder builder) {
		mDocumentBuilder = builder;
	}

	public boolean isOutputIndent() {
		return mOutputIndent;
	}

	public void setOutputIndent(boolean outputIndent) {
		mOutputIndent = outputIndent;
	}

	public boolean isOutputOmitXMLDeclaration() {
		return mOutputOmitXMLDeclaration;
	}

	public void setOutputOmitXMLDeclaration(boolean outputOmitXMLDeclaration) {
		mOutputOmitXMLDeclaration = outputOmitXMLDeclaration;
	}

	public boolean isNormalize() {
		return mNormalize;
	}

	public void setNormalize(boolean normalize) {
		mNormalize = normalize;
	}

	public Document getDocument() {
		return mDocument;
	}

	public void setDocument(Document document) {
		mDocument = document;
	}

	/**
	 * Assumes the doctype is the first child. Otherwise the cast throws ClassCastException, and a
	 * missing document throws NullPointerException.
	 */
	public DocumentType getDoctype() {
		return (DocumentType) mDocument.getFirstChild();
	}

	/**
	 * Example: name "html", public id "-//X", system id "y.dtd" gives <!DOCTYPE html PUBLIC "-//X"
	 * "y.dtd">. When the first child is not a doctype, the result is an empty string.
	 */
	public String getDoctypeString() {
		StringBuilder sb = new StringBuilder();
		Node node = mDocument.getFirstChild();
		if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
			DocumentType docType = (DocumentType) node;
			sb.append("<!DOCTYPE " + docType.getName());
			if (docType.getPublicId() != null) {
				sb.append(" PUBLIC \"" + docType.getPublicId() + "\"");
			}
			sb.append(" \"" + docType.getSystemId() + "\">");
		}
		return sb.toString();
	}

}
