/*
 * Drives the static settings store through XML and plain-properties loads, typed reads with and
 * without defaults, a save and reload round trip, and its error cases, each on files written into
 * a JUnit temporary folder. Because the store is static and shared, every test loads its own file
 * first, and errorPaths expects a failed load to leave no earlier value behind.
 */
package de.pellerio.md.base;

import static org.junit.Assert.*;

import java.io.File;
import java.util.InvalidPropertiesFormatException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsClassTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String file(String name, String text) throws Exception {
    return TestFiles.write(tmp, name, text).getPath();
  }

  /**
   * Wraps the property elements in the app-settings and properties elements the XML loader reads;
   * an empty argument gives a file with no properties, which load rejects.
   */
  private String settings(String properties) throws Exception {
    return file("settings.xml", "<app-settings><properties>" + properties + "</properties></app-settings>");
  }

  @Test
  public void loadsXmlSettingsAndReadsThem() throws Exception {
    assertTrue(SettingsClass.load(settings("<property key=\"name\">md</property><property key=\"port\">80</property>")));
    assertTrue(SettingsClass.isLoaded());
    assertTrue(SettingsClass.contains("name"));
    assertEquals("80", SettingsClass.get("port"));
    assertEquals("md", SettingsClass.getString("name"));
    assertNull(SettingsClass.getString("absent"));
    assertEquals("dflt", SettingsClass.getString("absent", "dflt"));
    assertEquals("md", SettingsClass.getString("name", "dflt"));
  }

  @Test
  public void loadsPropertiesFile() throws Exception {
    // With false as the second argument the key=value text is read as a plain properties file, and
    // the number still comes back through getInt.
    assertTrue(SettingsClass.load(file("settings.properties", "name=md\nport=80\n"), false));
    assertEquals("md", SettingsClass.getString("name"));
    assertEquals(80, SettingsClass.getInt("port", 0));
  }

  @Test
  public void typedReads() throws Exception {
    // The value " True " with spaces and mixed case must read as TRUE, while "yes" must throw even
    // when a default is passed.
    assertTrue(SettingsClass.load(settings("<property key=\"on\"> True </property><property key=\"off\">FALSE</property>"
        + "<property key=\"bad\">yes</property><property key=\"n\">42</property>")));
    assertEquals(Boolean.TRUE, SettingsClass.getBoolean("on"));
    assertEquals(Boolean.FALSE, SettingsClass.getBoolean("off", Boolean.TRUE));
    // An absent key gives null without a default and the default otherwise.
    assertNull(SettingsClass.getBoolean("absent"));
    assertEquals(Boolean.TRUE, SettingsClass.getBoolean("absent", Boolean.TRUE));
    try {
      SettingsClass.getBoolean("bad", Boolean.TRUE);
      fail("a malformed boolean must throw");
    } catch (InvalidPropertiesFormatException expected) { }
    assertEquals(42, SettingsClass.getInt("n", 0));
    assertEquals(7, SettingsClass.getInt("absent", 7));
    assertEquals(42, SettingsClass.getInteger("n", 0));
    assertEquals(7, SettingsClass.getInteger("absent", 7));
  }

  @Test
  public void savedSettingsLoadBack() throws Exception {
    assertTrue(SettingsClass.load(settings("<property key=\"name\">md</property>")));
    SettingsClass.setString("name", "changed");
    // An int put before saving must come back as 42 after the reload.
    SettingsClass.put("count", 42);
    final String saved = new File(tmp.getRoot(), "saved.xml").getPath();
    assertTrue(SettingsClass.save(saved));

    assertTrue(SettingsClass.load(saved));
    assertEquals("changed", SettingsClass.getString("name"));
    assertEquals(42, SettingsClass.getInt("count", 0));
  }

  @Test
  public void errorPaths() throws Exception {
    // Both a null and an empty key count as undefined and throw IllegalArgumentException.
    for (String key : new String[] { null, "" }) {
      try {
        SettingsClass.getString(key);
        fail("an undefined key must throw");
      } catch (IllegalArgumentException expected) { }
    }
    try {
      SettingsClass.setString("name", "");
      fail("an empty value must throw");
    } catch (IllegalArgumentException expected) { }

    SettingsClass.setString("name", "md");
    // A missing file, a directory and an empty properties element each make load return false, and
    // the value set just before is gone afterwards.
    assertFalse(SettingsClass.load(new File(tmp.getRoot(), "missing.xml").getPath()));
    assertFalse(SettingsClass.contains("name"));
    assertFalse(SettingsClass.load(tmp.newFolder("dir").getPath()));
    assertFalse(SettingsClass.load(settings("")));
  }
}
