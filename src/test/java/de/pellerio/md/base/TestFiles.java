package de.pellerio.md.base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * TestFiles: writes the small files the tests read.
 */
public final class TestFiles {

  private TestFiles() {
  }

  /** Write a text as UTF-8 to a new file of the folder and return the file. */
  public static File write(TemporaryFolder folder, String name, String text) throws Exception {
    final File f = folder.newFile(name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }
}
