/*
 * Validates XML against a small schema through the static JAXPValidator, with the document given
 * as a file path or as an InputSource. A validity error is kept in isError and getValidatorMessage
 * rather than thrown, while a document that is not well-formed throws SAXException and still sets
 * the error flag.
 */
package de.pellerio.md.base.xml;

import static org.junit.Assert.*;

import de.pellerio.md.base.TestFiles;

import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JAXPValidatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String file(String name, String text) throws Exception {
    return TestFiles.write(tmp, name, text).getPath();
  }

  @Test
  public void validatesAgainstSchema() throws Exception {
    final String xsd = file("r.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"r\">"
        + "<xs:complexType><xs:sequence><xs:element name=\"n\" type=\"xs:int\"/></xs:sequence></xs:complexType>"
        + "</xs:element></xs:schema>");

    JAXPValidator.validateSchema(xsd, file("ok.xml", "<r><n>1</n></r>"));
    assertFalse(JAXPValidator.isError());

    // The text one is no xs:int, so the message is expected to quote that value.
    JAXPValidator.validateSchema(xsd, new InputSource(new StringReader("<r><n>one</n></r>")));
    assertTrue(JAXPValidator.isError());
    assertTrue(JAXPValidator.getValidatorMessage(), JAXPValidator.getValidatorMessage().contains("'one'"));

    try {
      JAXPValidator.validateSchema(xsd, file("broken.xml", "<r><n>1</r>"));
      fail("a document that is not well-formed must throw");
    } catch (SAXException expected) {
      assertTrue(JAXPValidator.isError());
    }
  }
}
