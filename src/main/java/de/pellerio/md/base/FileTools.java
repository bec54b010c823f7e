package de.pellerio.md.base;

import java.io.File;

/* @Name
 *
 * FileTools.java
 */
  /**
   * FileTools: static checks on files.
   */
  public final class FileTools {

	/**
	 * No instance is needed, all members are static.
	 */
	private FileTools() {
	}

	/**
	 * Check that a file exists and is of the kind and access asked for.
	 *
	 * @param file			File - The file to check.
	 * @param isDirectory	boolean - TRUE - must be a directory, FALSE - must be a plain file.
	 * @param canRead		boolean - TRUE - must be readable.
	 * @param canWrite		boolean - TRUE - must be writable.
	 * @return				boolean - TRUE - the file passes, FALSE - it does not.
	 */
	public static boolean checkFile(File file, boolean isDirectory, boolean canRead, boolean canWrite) {
	  if ( file == null || !file.exists() )
	    return false;
	  if ( isDirectory ? !file.isDirectory() : !file.isFile() )
	    return false;
	  return ( !canRead || file.canRead() ) && ( !canWrite || file.canWrite() );
	}

}
