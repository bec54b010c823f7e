/*
 * Tests the dom4j wrapper XMLDom4J on files in a temporary folder: reading and writing, XPath
 * selection, conversion to a W3C document and back, removal of root attributes, and printing.
 * Queries on the namespaced sample need the overloads that take a prefix, here x, which the test
 * expects to stand for the document's namespace.
 */
package de.pellerio.md.base.xml;

import static org.junit.Assert.*;

import de.pellerio.md.base.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLDom4JTest {

  /**
   * The root carries the default namespace urn:x, so a plain path such as /r/a finds nothing in
   * it.
   */
  private static final String XML = "<r xmlns=\"urn:x\" v=\"1\"><a id=\"7\">one</a><a id=\"8\">two</a></r>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private XMLDom4J read(String name, String text) throws Exception {
    return new XMLDom4J(TestFiles.write(tmp, name, text));
  }

  @Test
  public void readsAndWritesFiles() throws Exception {
    final XMLDom4J xml = read("ns.xml", XML);
    assertEquals("urn:x", xml.getNamespaceURI());
    final String out = new File(tmp.getRoot(), "out.xml").getPath();
    xml.write(out);
    final XMLDom4J back = new XMLDom4J(out);
    assertEquals("1", back.getRootElement().attributeValue("v"));
    assertEquals("two", back.selectSingleNode("x", "/x:r/x:a[@id='8']").getText());
    // Reading a missing file yields null rather than an exception.
    assertNull(new XMLDom4J().read(new File(tmp.getRoot(), "missing.xml")));

    // The umlauts must survive a write and a re-read unchanged.
    final XMLDom4J umlaut = read("umlaut.xml", "<r>Grüße</r>");
    umlaut.write(out);
    assertEquals("Grüße", new XMLDom4J(out).getRootElement().getText());

    // The writer is closed before use, so write must report the failure with an IOException.
    final FileWriter closed = new FileWriter(new File(tmp.getRoot(), "closed.xml"));
    closed.close();
    try {
      xml.write(closed);
      fail("a failed write must not pass as saved");
    } catch (IOException expected) {
    }
  }

  @Test
  public void selectsWithAndWithoutNamespace() throws Exception {
    final XMLDom4J plain = read("plain.xml", "<r><a id=\"7\">one</a><a id=\"8\">two</a></r>");
    assertEquals(2, plain.selectNodes("/r/a").size());
    // XPath counts from one, so a[2] is the element with id 8.
    final Node eight = plain.selectSingleNode(plain.getDocument(), "/r/a[2]");
    assertEquals("8", plain.valueOf(eight, "@id"));
    // getValue gives the text of a text node and null for an element.
    assertEquals("two", plain.getValue((Node) eight.selectSingleNode("text()")));
    assertNull(plain.getValue(eight));

    final XMLDom4J ns = read("ns.xml", XML);
    assertTrue(ns.selectNodes("/r/a").isEmpty());
    final List<?> nodes = ns.selectNodes("x", "/x:r/x:a");
    assertEquals(2, nodes.size());
    assertEquals("two", ns.selectSingleNode("x", "/x:r/x:a[@id='8']").getText());
  }

  @Test
  public void convertsToW3cAndBack() throws Exception {
    final XMLDom4J xml = read("ns.xml", XML);
    // The converted document keeps the namespace and both a elements, and converting it back gives
    // the same root markup.
    final org.w3c.dom.Document w3c = xml.convertDocument();
    assertEquals("urn:x", w3c.getDocumentElement().getNamespaceURI());
    assertEquals(2, w3c.getElementsByTagName("a").getLength());
    final Document back = xml.convertDocument(w3c);
    assertEquals(xml.getDocument().getRootElement().asXML(), back.getRootElement().asXML());
    final XMLDom4J umlaut = read("umlaut.xml", "<r>Grüße</r>");
    assertEquals("Grüße", umlaut.convertDocument().getDocumentElement().getTextContent());
  }

  @Test
  public void deletesRootAttributes() throws Exception {
    final XMLDom4J xml = read("ns.xml", XML);
    // Only the root loses its attribute v; the child a keeps its id and is still found by the
    // prefixed path.
    xml.deleteAttributes();
    assertEquals(0, xml.getRootElement().attributeCount());
    assertEquals("7", xml.selectSingleNode("x", "/x:r/x:a[1]").valueOf("@id"));
  }

  @Test
  public void printsCompactAndIndented() throws Exception {
    final XMLDom4J xml = read("print.xml", "<r><a>1</a></r>");
    final PrintStream stdout = System.out;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Standard output goes into a UTF-8 buffer and is put back in finally, so a failing print
    // cannot leave it redirected.
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      xml.print(xml.getDocument(), true);
      System.out.println("|");
      xml.print(xml.getDocument(), false);
      System.out.println("|");
    } finally {
      System.setOut(stdout);
    }
    // The two bar markers split the output into a compact, an indented and a trailing part; true
    // gives the compact form, false two-space indents with the platform line separator.
    final String[] parts = buffer.toString("UTF-8").split("\\|");
    assertEquals(3, parts.length);
    assertTrue(parts[0], parts[0].contains("<r><a>1</a></r>"));
    assertTrue(parts[1], parts[1].contains("<r>" + System.lineSeparator() + "  <a>1</a>" + System.lineSeparator() + "</r>"));
  }
}
