/*
 * Tests the W3C DOM wrapper XMLDomParser, which keeps one current document: each read replaces it,
 * and writes, XPath selects, whitespace clearing and namespace removal act on it. By default
 * output starts with a UTF-8 declaration and is indented, and options set before reading turn both
 * off. Reading a doctype that names a DTD file, and an XSLT transform to HTML, are checked as
 * well.
 */
package de.pellerio.md.base.xml;

import static org.junit.Assert.*;

import de.pellerio.md.base.TestFiles;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class XMLDomParserTest {

  private static final String XML = "<r><a id=\"1\">one</a><a id=\"2\">two</a></r>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File file(String name, String text) throws Exception {
    return TestFiles.write(tmp, name, text);
  }

  @Test
  public void readsFileStringAndBuffer() throws Exception {
    assertEquals("r", new XMLDomParser(file("r.xml", XML)).getDocument().getDocumentElement().getNodeName());
    assertEquals(2, new XMLDomParser().readString(XML).getElementsByTagName("a").getLength());
    assertEquals(2, new XMLDomParser().readBuffer(new StringBuffer(XML)).getElementsByTagName("a").getLength());
  }

  @Test
  public void writesWithAndWithoutDeclaration() throws Exception {
    final XMLDomParser parser = new XMLDomParser();
    parser.readString(XML);
    final String text = parser.writeString();
    assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
    // With indent on, the second a starts a line of its own.
    assertTrue("indent puts the elements on lines of their own: " + text, text.contains("\n<a id=\"2\">two</a>"));

    final File out = new File(tmp.getRoot(), "out.xml");
    parser.write(out);
    // Writing to a file and reading it back must give the same text as writeString.
    assertEquals(text, new XMLDomParser().writeString(new XMLDomParser(out).getDocument()));

    final XMLDomParser bare = new XMLDomParser();
    // Without declaration and indent the output equals the input text exactly.
    bare.setOutputOmitXMLDeclaration(true);
    bare.setOutputIndent(false);
    bare.readString(XML);
    assertEquals(XML, bare.writeString());
  }

  @Test
  public void selectsAndValidatesXPath() throws Exception {
    // The parser's logger runs at DEBUG for this test, and its prior level is restored in finally
    // because the logger is shared.
    final Logger logger = Logger.getLogger(XMLDomParser.class);
    final Level level = logger.getLevel();
    logger.setLevel(Level.DEBUG);
    try {
      final XMLDomParser parser = new XMLDomParser();
      parser.readString(XML);
      final Node two = parser.selectSingleNode("/r/a[@id='2']");
      // getValue gives the text of the text node, and null for the a element itself.
      assertEquals("two", parser.getValue(two.getFirstChild()));
      assertNull(parser.getValue(two));
      assertEquals(2, parser.selectNodeList("//a").getLength());
      assertTrue(parser.validateXPath("//a"));
      // A malformed path makes validateXPath return false rather than throw.
      assertFalse(parser.validateXPath("///"));
    } finally {
      logger.setLevel(level);
    }
  }

  @Test
  public void clearsWhitespaceAndRemovesNamespace() throws Exception {
    final XMLDomParser parser = new XMLDomParser();
    parser.readString("<r>\n  <a>1</a>\n  <b> <c>2</c> </b>\n</r>");
    // Whitespace-only text nodes go, leaving a and b under r and only c under b.
    parser.clearWhitespace();
    assertEquals(2, parser.getDocument().getDocumentElement().getChildNodes().getLength());
    assertEquals(1, parser.selectSingleNode("/r/b").getChildNodes().getLength());

    // The string form drops the xmlns attribute but keeps the space before it, and leaves text
    // without one unchanged.
    assertEquals("<r ><a>1</a></r>", parser.removeNamespace("<r xmlns=\"urn:x\"><a>1</a></r>"));
    assertEquals("<r/>", parser.removeNamespace("<r/>"));
    parser.readString("<r xmlns=\"urn:x\"><a>1</a></r>");
    parser.removeNamespace();
    assertFalse(parser.writeString().contains("xmlns"));
    assertEquals("r", parser.getRoot());
  }

  @Test
  public void readsDoctype() throws Exception {
    // The DTD is written to a file and named by its URI; getDoctypeString rebuilds the
    // declaration, and gives an empty string once a document without one is read.
    final String dtd = file("r.dtd", "<!ELEMENT r (#PCDATA)>").toURI().toString();
    final XMLDomParser parser = new XMLDomParser();
    parser.readString("<!DOCTYPE r PUBLIC \"-//T//DTD R//EN\" \"" + dtd + "\"><r>x</r>");
    assertEquals("<!DOCTYPE r PUBLIC \"-//T//DTD R//EN\" \"" + dtd + "\">", parser.getDoctypeString());
    parser.readString(XML);
    assertEquals("", parser.getDoctypeString());
  }

  @Test
  public void transformsXmlToHtml() throws Exception {
    final File xsl = file("r.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"html\" indent=\"no\"/>"
        + "<xsl:template match=\"/\"><p><xsl:value-of select=\"/r/a[2]\"/></p></xsl:template></xsl:stylesheet>");
    // xml2html takes the XML text and the stylesheet path; trim drops any whitespace the output
    // carries around the paragraph.
    assertEquals("<p>two</p>", new XMLDomParser().xml2html(XML, xsl.getPath()).trim());
  }
}
