package de.pellerio.md.base.xml;

import de.pellerio.md.base.Timers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;
import org.xml.sax.SAXException;

/**
 * A dom4j XML helper class.
 *
 */
public class XMLDom4J {
    static Logger logger = Logger.getLogger(XMLDom4J.class);

    /** Field mDocument */
    private Document mDocument = null;
    /** Field mSAXReader */
    private SAXReader mSAXReader = null;
    /** Field mDOMReader */
    private DOMReader mDOMReader = null;
    /** Field mStripWhitespaceText */
    private boolean mStripWhitespaceText = true;
    /** Field mIgnoreComments */
    private boolean mIgnoreComments = true;
    /** Field mNormalize */
    private boolean mNormalize = true;

    /**
     * Constructor XMLDom4J
     *
     */
    public XMLDom4J() {
    }

    /**
     * Constructor XMLDom4J
     *
     * @param filename
     *
     */
    public XMLDom4J(String filename) {
        this();
        mDocument = this.read(filename);
    }

    /**
     * Constructor XMLDom4J
     *
     *
     * @param file
     */
    public XMLDom4J(File file) {
        this();
        mDocument = this.read(file);
    }

    /**
     * Constructor XMLDom4J
     *
     *
     * @param document
     */
    public XMLDom4J(Document document) {
        this();
        mDocument = document;
    }

    /**
     * Constructor XMLDom4J
     *
     *
     * @param document
     */
    public XMLDom4J(org.w3c.dom.Document document) {
        this();
        mDocument = this.convertDocument(document);
    }

    /**
     * Read a Dom4J document from a file.
     * If an exception will be thrown, the method returns null.
     *
     * @param file
     *
     * @return Document
     */
    public Document read(File file) {
        String local_timer = "Read Dom4J Document from file";
        Document document  = null;
        try
        {
        	Timers.startTimer(local_timer);
        	try {
                if (file == null) {
                    throw new IllegalArgumentException("Undefined file.");
                }
                // Any failure, including a null file, is logged and swallowed, so the caller sees
                // only a null result. The file-based constructors then leave the internal document
                // null.
                document = this.getSAXReader().read(file);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        finally
        {        	
        	// The label names the file only when reading succeeded; on failure null is passed
        	// instead of the label.
        	Timers.endTimer(
        		(document == null) ? null : local_timer+": "+file);
        }

        return document;
    }

    /**
     * Save a Dom4J document to a FileWriter.
     *
     * @param document
     * @param filewriter
     * @param format
     *
     * @throws IllegalArgumentException
     *             If the argument document undefined
     * @throws IOException
     */
    public void write(Document document, FileWriter filewriter, OutputFormat format) throws IOException {
        String local_timer = "Write Dom4J Document to FileWriter";
        if (document == null) {
            throw new IllegalArgumentException("Undefined document.");
        }
        try
        {
        	Timers.startTimer(local_timer);
        	try {
        		XMLWriter writer = new XMLWriter(filewriter,format);
	            writer.write(document);
	            // Closing the XMLWriter also closes the given FileWriter, so it cannot be reused.
	            // Write errors are logged and rethrown.
	            writer.close();
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw e;
            }
        }
        finally
        {
        	Timers.endTimer(local_timer);
        }
    }

    /**
     * Save the internal Document to a FileWriter.
     *
     * @param filewriter
     * @param format
     *
     * @throws IllegalArgumentException
     *             If the argument document undefined
     * @throws IOException
     */
    public void write(FileWriter filewriter, OutputFormat format) throws IOException {
        this.write(mDocument, filewriter, format);
    }

    /**
     * Save the internal Document to a FileWriter.
     *
     * @param filewriter
     *
     * @throws IllegalArgumentException
     *             If the argument document undefined
     * @throws IOException
     */
    public void write(FileWriter filewriter) throws IOException {
        this.write(mDocument, filewriter, OutputFormat.createPrettyPrint());
    }

    /**
     * Save the internal Document to a given file.
     *
     * @param filename
     *
     * @throws IllegalArgumentException
     *             If the argument document undefined
     * @throws IOException
     */
    public void write(String filename) throws IOException {
        // The file is opened, and truncated, before the document null check in write runs. It is
        // written as UTF-8, as the declaration says, and closed in every case; errors propagate.
        try (FileWriter filewriter = new FileWriter(filename, StandardCharsets.UTF_8)) {
            this.write(filewriter);
        }
    }

    /**
     * Read a Dom4J document from a file.
     * If an exception will be thrown, the method returns null.
     *
     * @param filename
     *
     * @return Document
     */
    public Document read(String filename) {
        return this.read(new File(filename));
    }

	/**
	 * Return a SAXReader for internal usage.
	 * One instance will be created only.
	 * The method set the property for the SAXReader.
	 * <li>StripWhitespaceText
	 * <li>IgnoreComments
	 *
	 *  @return SAXReader
	 */
	private SAXReader getSAXReader() {
		if (mSAXReader == null) {
			mSAXReader = new SAXReader();
			// do not resolve external entities
			try {
				mSAXReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mSAXReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// If the parser rejects a feature, the warning is logged and the reader is still
				// returned and used.
				logger.warn(e.getMessage());
			}
		}
        // The reader is cached, but these flags are applied again on every call. A change through
        // setStripWhitespaceText or setIgnoreComments therefore takes effect on the next read.
        mSAXReader.setStripWhitespaceText(this.mStripWhitespaceText);
        mSAXReader.setIgnoreComments(this.mIgnoreComments);
		return mSAXReader;
	}

	/**
	 * Return a DOMReader for internal usage.
	 * One instance will be created only.
	 *
	 *  @return DOMReader
	 */
	private DOMReader getDOMReader() {
		if (mDOMReader == null) {
			// Created once and reused for every W3C conversion on this instance.
			mDOMReader = new DOMReader();
		}
		return mDOMReader;
	}

    /**
     * Method getRootElement returns the property
     *
     * @param document
     *
     * @return Element
     * @throws IllegalArgumentException
     *             If the argument document undefined
     */
    public Element getRootElement(Document document) {
        if (document == null) {
            throw new IllegalArgumentException("Undefined document.");
        }
        return document.getRootElement();
    }

    /**
     * Method getRootElement returns the property
     *
     *
     * @return Element
     */
    public Element getRootElement() {
        return this.getRootElement(mDocument);
    }

    /**
     * Return the namespaceURI of the document.
     *
     * @param document
     *
     * @return String
     */
    public String getNamespaceURI(Document document) {
        String namespace = null;
        Element element  = null;

        if (document != null) {
            // A null document gives a null namespace instead of an exception.
            element = document.getRootElement();
        }
        if (element != null) {
            namespace = element.getNamespaceURI();
        }

        return namespace;
    }

    /**
     * Return the namespaceURI of the internal document.
     *
     * @return String
     */
    public String getNamespaceURI() {
        return this.getNamespaceURI(mDocument);
    }

    /**
     * Method getDocument returns the property
     *
     *
     * @return Document
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * Method setDocument sets the property
     *
     *
     * @param document
     */
    public void setDocument(Document document) {
        mDocument = document;
    }

    /**
     * Output a Dom4J structure.
     *
     *
     * @param object
     * @param compact
     */
    public void print(Object object, boolean compact) throws IOException {
        OutputFormat format = null;

        if (compact) {
            format = OutputFormat.createCompactFormat();
        } else {
            format = OutputFormat.createPrettyPrint();
        }
        XMLWriter writer = new XMLWriter(System.out, format);

        writer.write(object);
        writer.flush();
    }

    /**
     * Output a Dom4j structure
     *
     *
     * @param object
     *
     */
    public void print(Object object) throws IOException {
        this.print(object, true);
    }

    /**
     * Return the list of nodes selected by the given xpath.
     * This method ignores the namespace.
     *
     * @param document
     * @param xpath
     *
     * @return List
     * @throws IllegalArgumentException
     *             If an argument undefined
     */
    public List selectNodes(Document document, String xpath) {
        List result = null;

        if (this.checkArguments(document, xpath)) {
            // Following XPath 1.0, unprefixed names match only elements without a namespace, so in
            // a namespaced document such a query finds nothing.
            result = document.selectNodes(xpath);
        }

        return result;
    }

    /**
     * Return the list of nodes selected by the given xpath.
     * This method ignores the namespace.
     *
     * @param xpath
     *
     * @return List
     * @throws IllegalArgumentException
     *             If the argument xpath undefined
     */
    public List selectNodes(String xpath) {
        return this.selectNodes(mDocument, xpath);
    }

    /**
     * Return the list of nodes selected by the given xpath.
     * This method uses the namespace.
     *
     * @param  document   the document
     * @param  prefix     the namespace prefix
     * @param  xpath      the xpath query
     *
     * @return the selected nodes
     *
     */
    public List selectNodes(Document document, String prefix, String xpath) throws Exception {
        XPath dom4jxpath = new Dom4jXPath(xpath);

        // add the namespaces
        SimpleNamespaceContext ns = new SimpleNamespaceContext();
        // The prefix is always bound to the root element's namespace, so a prefixed step matches
        // only nodes in that namespace. A null document gives a null URI here.
        ns.addNamespace(prefix, this.getNamespaceURI(document));
        dom4jxpath.setNamespaceContext(ns);

        // return the nodeset
        return dom4jxpath.selectNodes(document);
    }

    /**
     * Return the list of nodes selected by the given xpath.
     * This method uses the namespace.
     * This method calls selectNodes(Document document, String prefix, String xpath)
     *
     * @param prefix
     * @param  xpath      the xpath query
     *
     * @return List
     * @see XMLDom4J#selectNodes(Document document, String prefix, String xpath)
     */
    public List selectNodes(String prefix, String xpath) throws Exception {
        return this.selectNodes(mDocument, prefix, xpath);
    }

    /**
     * Return a single node from a node list.
     * This method uses the namespace.
     *
     * @param  document   the document to query
     * @param  prefix     the namespace prefix
     * @param  xpath      the xpath query
     *
     * @return The Node
     */
    public Node selectSingleNode(Document document, String prefix, String xpath)
            throws Exception {
        XPath dom4jxpath = new Dom4jXPath(xpath);
        SimpleNamespaceContext ns = new SimpleNamespaceContext();

        ns.addNamespace(prefix, this.getNamespaceURI(document));
        dom4jxpath.setNamespaceContext(ns);

        // Returns the first matching node in document order, or null if nothing matches.
        return (Node) dom4jxpath.selectSingleNode(document);
    }

    /**
     * Return a single node from a list of nodes.
     * This method uses the namespace.
     * This method calls selectSingleNode(Document document, String prefix, String xpath)

     * @param prefix      the namespace prefix
     * @param xpath the xpath query
     *
     * @return The Node
     */
    public Node selectSingleNode(String prefix, String xpath) throws Exception {
        return this.selectSingleNode(mDocument, prefix, xpath);
    }

    /**
     * Return a single node from a list of nodes.
     * This method ignores the namespace.
     *
     * @param document
     * @param xpath
     *
     * @return Node
     * @throws IllegalArgumentException
     *             If an argument undefined
     */
    public Node selectSingleNode(Document document, String xpath) {
        Node result = null;

        if (this.checkArguments(document, xpath)) {
            result = document.selectSingleNode(xpath);
        }

        return result;
    }

    /**
     * Check the given argument.
     *
     * @param document   The Document
     * @param xpath      The xpath
     *
     * @return true if both arguments are defined
     * @throws IllegalArgumentException
     *             If an argument undefined
     */
    private boolean checkArguments(Document document, String xpath) {
        // Either throws or returns true; it never returns false, so the callers' null results come
        // only from the selection itself.
        boolean bRes = false;

        if (document == null) {
            throw new IllegalArgumentException("Undefined argument: document.");
        } else if ((xpath == null) || (xpath.length() == 0)) {
            // An empty xpath is rejected the same way as a null one.
            throw new IllegalArgumentException("Undefined argument: xpath.");
        } else {
            bRes = true;
        }

        return bRes;
    }

    /**
     * Return the value for a selected attribute of a node.
     *
     * @param node
     * @param key
     *
     * @return String
     */
    public String valueOf(Node node, String key) {
        // key is an XPath expression evaluated relative to node. For example, "@id" on an element
        // with id="7" returns "7".
        return node.valueOf(key);
    }

    /**
     * Return the value of a text node.
     *
     *
     * @param node
     *
     * @return String
     */
    public String getValue(Node node) {
        String value = null;

        try {
            // A null node makes isTextNode throw; the exception is caught and logged, and null is
            // returned. For non-text nodes null is returned without logging.
            if (isTextNode(node)) {
                value = node.getText();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        return value;
    }

    /**
     * Method isTextNode
     *
     *
     * @param node
     *
     * @return boolean
     */
    private static boolean isTextNode(Node node) {
        if (node == null) {
            throw new IllegalArgumentException("Undefined argument: node.");
        } else {
            short nodeType = node.getNodeType();

            // Only text and CDATA nodes count; for an element, null is returned even if the
            // element contains text.
            if ((nodeType == Node.TEXT_NODE) || (nodeType == Node.CDATA_SECTION_NODE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return the internal Dom4J Document as a W3C DOM Document.
     *
     *
     * @return Document
     */
    public org.w3c.dom.Document convertDocument() {
        return this.convertDocument(mDocument);
    }

    /**
     * Return a Dom4J Document as a W3C DOM Document.
     * If an exception will be thrown, the method returns null.
     *
     *
     * @param dom4jDocument
     *
     * @return org.w3c.dom.Document
     */
    public org.w3c.dom.Document convertDocument(Document dom4jDocument) {
        String local_timer = "Convert Dom4J to W3C Document";
        org.w3c.dom.Document doc = null;
        try
        {
        	Timers.startTimer(local_timer);
        	try {
	            ByteArrayOutputStream baos   = new ByteArrayOutputStream();
	            OutputFormat          format = OutputFormat.createCompactFormat();
	
	            XMLWriter conversor = new XMLWriter(baos, format);
	            
	            conversor.write(dom4jDocument);
	            // The document is written out as compact text and parsed again before DOMWriter
	            // builds the W3C tree. The compact format trims text, so whitespace may differ
	            // from the source. Any failure, including a null input, yields null.
	            Document output = DocumentHelper.parseText(baos.toString(format.getEncoding()));
	            DOMWriter writer = new DOMWriter();
	            doc = writer.write(output);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        finally
        {        	
        	Timers.endTimer(
        		(doc == null) ? null : local_timer);
        }

        return doc;
    }

    /**
     * Return a W3C DOM Document as a Dom4J Document.
     *
     * @param w3cDocument
     *
     * @return dom4j Document
     */
    public Document convertDocument(org.w3c.dom.Document w3cDocument) {
        String local_timer = "Convert W3C to Dom4J Document";
        Document doc = null;
        try
        {
        	Timers.startTimer(local_timer);
        	try {
	            // A failed conversion is logged and gives null, so the W3C constructor then leaves
	            // the internal document null.
	            doc = this.getDOMReader().read(w3cDocument);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        finally
        {        	
        	Timers.endTimer(
        		(doc == null) ? null : local_timer);
        }

        return doc;
    }

    /**
     * Return the ignore comments flag.
     *
     * @return  boolean
     */
    public boolean isIgnoreComments() {
        return mIgnoreComments;
    }

    /**
     * Set the property ignore comments.
     *
     * @param ignoreComments
     */
    public void setIgnoreComments(boolean ignoreComments) {
        mIgnoreComments = ignoreComments;
    }

    /**
     * Return the current property stripWhitespaceText.
     *
     * @return  boolean
     */
    public boolean isStripWhitespaceText() {
        return mStripWhitespaceText;
    }

    /**
     * Set the property stripWhitespaceText.
     *
     * @param stripWhitespaceText
     */
    public void setStripWhitespaceText(boolean stripWhitespaceText) {
        mStripWhitespaceText = stripWhitespaceText;
    }

    /**
     * Return the current flag normalize.
     *
     * @return  boolean
     */
    public boolean isNormalize() {
        return mNormalize;
    }

    /**
     * Method setNormalize sets the property
     *
     *
     * @param normalize
     */
    public void setNormalize(boolean normalize) {
        mNormalize = normalize;
    }
    
    public void deleteAttributes()
    {
        Element element = mDocument.getRootElement();
        List<?> attributes =  element.attributes();
        List<Attribute> rem_attr = new ArrayList<Attribute>();
        
        for (Iterator<?> it = attributes.iterator(); it.hasNext();)
        {
            Attribute attribute = (Attribute)it.next();
            rem_attr.add(attribute);
        }
        for (Iterator<Attribute> it = rem_attr.iterator(); it.hasNext();)
        {
            Attribute attribute = it.next();
            // The attributes are first copied into rem_attr, so removing them does not change the
            // list being iterated. Only the root element's attributes are removed, and a document
            // must be loaded first.
            element.remove(attribute);
        }
    }
}
