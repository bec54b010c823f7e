package de.pellerio.md.base;

import de.pellerio.md.base.xml.XMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/* @Name
 *
 * SettingsClass.java
 */
  /**
   * SettingsClass: static store of application settings, loaded from an XML
   * settings file or a properties file.
   */
  public class SettingsClass {

	/** logger or log4j */
	static Logger logger = Logger.getLogger(SettingsClass.class);

	/** settings */
	public final static String SETTINGS_FILE = System.getProperty("app.configuration","settings.xml");

	/**  properties expressed in XPATH sytax */
	private final static String XPATH_PROPERTIES = "/app-settings/properties/property";
	
	/** new line character*/
	private static final String NEW_LINE = System.getProperty("line.separator", "\n");

	/** class container */
	private static HashMap<String,String> fHashMap;

	/** settings file */
	private static String settingsFile = SETTINGS_FILE;
	
	/** if variable is loaded */
	private static boolean isLoaded = false;

	/** we use only single instance of a class*/
	private static SettingsClass SINGLETON = new SettingsClass();
	
	/**
	 * Create instance of class.
   */
	private SettingsClass() {
		// The constructor reassigns the static map, so the map exists only once class
		// initialisation has built SINGLETON. Every static accessor relies on that.
		fHashMap = new HashMap<String, String>();
	}

	/**
	 * Get single instance of a class
	 * 
	 * @return		SettingsClass - Instance of a SettingsClass.
	 */
	public static SettingsClass getInstance() {
		return SINGLETON;
	}

	/**
	 * Check if settings are loaded.
	 * 
	 * @return			boolean - TRUE - is loaded, FALS - is no yet.
	 */
	public static boolean isLoaded() {	return isLoaded;	}

	/**
	 * Set status of settings. Loaded or no.
	 * 
	 * @param isLoad	boolean - TRUE - is loaded, FALSE - is no
	 */
	public static void setLoaded(boolean isLoad) { isLoaded = isLoad; }

	/**
	 * Get name of current setting file.
	 * 
	 * @return String - Name of the setting file.
	 */
	public static String getSettingsFile() { return settingsFile; }

	/**
	 * Set name of the file with settings.
	 * 
	 * @param file		File - The file with settings.
	 */
	public static void setSettingsFile(String file) { settingsFile = file; }

	/**
	 * Check if class contain that property.
	 * 
	 * @param str		String - Name of the property, tag, key.
	 * @return			boolean - TRUE - contains, FALSE - is no.
	 */
	public static boolean contains( String str ) { return fHashMap.containsKey(str); }

	/**
	 * Return Object - value of the property.
	 * 
	 * @param key						String - Name of the tag (key) of the property.
	 * @return							Object - Value of the property.
	 * @throws Exception
	 */
	public static Object get( String key ) throws Exception { return fHashMap.get(key);	}

	/**
   * Get value of the property.
   *
   * @param key                The tag of the property
   * @return                          String
   * @throws IllegalArgumentException
   */
	public static String getString(String key) throws IllegalArgumentException {
	  // A null or empty key is rejected. A key that is absent returns null, never an empty string.
	  if ( key == null || key.length() == 0 ) {
	    throw new IllegalArgumentException("Undefined value of key.");
	  }

	  String value = null;
	  final Object obj = fHashMap.get(key);
	  if( obj != null )
	    value = obj.toString();

	  return value;
	}
	
	/**
   * Get value of the property.
   *
   * @param key                The tag of the property
   * @return                          String
   * @throws IllegalArgumentException
   */
  public static String getString(String key, final String deflt) throws IllegalArgumentException {
    // The default applies only to absent keys. Stored values are never null, because put rejects
    // null.
    if ( key == null || key.length() == 0 ) throw new IllegalArgumentException("Undefined value of key");

    String value = null;
    final Object obj = fHashMap.get(key);
    if( obj != null )
      value = obj.toString();
    else
      value = deflt;

    return value;
  }

  /**
   * Return TRUE or FALSE. The check if is true is not case sensitive
   *
   * @param key                String
   * @return                          Boolean
   * @throws IllegalArgumentException
   * @throws InvalidPropertiesFormatException
   */

  public static Boolean getBoolean(String key) throws IllegalArgumentException, InvalidPropertiesFormatException {
    if ( key == null || key.length() == 0 ) {
      throw new IllegalArgumentException("Undefined value of key.");
    }

    String value = null;
     Object obj = fHashMap.get(key);
     if( obj != null ) {
       // The value is trimmed and compared without regard to case, so " True " gives TRUE. "yes"
       // or "1" throws, and an absent key returns null.
       value = obj.toString().trim();
       if ( value.equalsIgnoreCase(Boolean.FALSE.toString()) ) {
         return Boolean.FALSE;
       } else if ( value.equalsIgnoreCase(Boolean.TRUE.toString()) ) {
         return Boolean.TRUE;
       } else {
         throw new InvalidPropertiesFormatException(key+" -> "+value);
       }
     } else {
       return null;
     }
  }

  /**
   * Return TRUE or FALSE. The check if is true is not case sensitive
   * @param key
   * @param deflt
   * @return
   * @throws IllegalArgumentException
   * @throws InvalidPropertiesFormatException
   */
  public static Boolean getBoolean(String key, Boolean deflt) throws IllegalArgumentException, InvalidPropertiesFormatException {
    // The default covers only an absent key. A malformed value still throws
    // InvalidPropertiesFormatException.
    final Boolean value = getBoolean(key);
    if ( value == null )
      return deflt;
    else
      return value;
  }

  /**
   *
   * @param key
   * @param deflt
   * @return int
   * @throws IllegalArgumentException
   * @throws NumberFormatException
   */
  public static int getInt(String key, final int deflt) throws IllegalArgumentException, NumberFormatException {
    if ( key == null || key.length() == 0 ) throw new IllegalArgumentException("Undefined value of key");

    final String aux = getString( key );
    // The value is not trimmed here, so a stored " 5" throws NumberFormatException, while an
    // absent key gives deflt.
    return ( aux == null ) ? deflt : Integer.parseInt( aux );
  }

   /**
   *
   * @param key
   * @param deflt
   * @return
   * @throws IllegalArgumentException
   * @throws NumberFormatException
   */
  public static int getInteger(String key, Integer deflt) throws IllegalArgumentException, NumberFormatException {
    if ( key == null || key.length() == 0 ) throw new IllegalArgumentException("Undefined value of key");

    String aux = getString( key );
    return ( aux == null ) ? deflt : new Integer( aux );
  }

  /**
   * Set value of the property
   *
   * @param key
   * @param value
   */
  public static void setString(String key, String value) throws IllegalArgumentException {
    if ( key == null || key.length() == 0 ) throw new IllegalArgumentException("Undefined key");
    // An empty value is refused here, although put accepts "" and stores it.
    if ( value == null || value.length() == 0 ) throw new IllegalArgumentException("Undefined value, key = " + key );

    fHashMap.put(key,value);
  }

  /**
   * Load settings. File name must be set earlier
   * @return TRUE succeed else FALSE
   */
  public static boolean load() { return load(settingsFile, true); }

  /**
   * Load settings. File name must be set earlier
   * @return TRUE succeed else FALSE
   */
  public static boolean load(boolean isXML) { return load(settingsFile, isXML); }

  /**
   * Load setting file. First it set name of the file
   * @param filename
   * @return TRUE succeed else FALSE
   */
  public static boolean load(String filename, boolean isXML) {
    // Every failure is logged and reported as false, so callers never see the exception.
    boolean bRes = false;

    try {
      if ( filename == null || filename.length() == 0 ) {
        throw new IllegalArgumentException("Undefined filename");
      }

      // The name is stored before loading, so a later save() writes to this file even if the load
      // fails.
      settingsFile = filename;
      bRes = load( new File(settingsFile), isXML );

    } catch (Exception e) { logger.error(e.getMessage()); }
    return bRes;
  }

  /**
   * Load setting file. First it set name of the file
   * @param filename
   * @return TRUE succeed else FALSE
   */
  public static boolean load(String filename) { return load(filename, true); }

  /**
   * Load settings. File must be set earlier
   * @param file
   * @return TRUE succeed else FALSE
   * @throws Exception
   */
  private static boolean load(File file, boolean isXML) throws Exception {
    // The map is cleared before the file is checked. A failed load therefore leaves no settings,
    // but isLoaded keeps its earlier value.
    clear();

    if (file == null)
      throw new IllegalArgumentException("Undefined argument: file.");

    if ( !FileTools.checkFile(file, false, true, false) )
      throw new FileNotFoundException("Settings file '" + file +"' is not a valid.");

    if ( isXML ) {
      XMLDomParser parser = null;
      Document doc = null;
      logger.debug("Loading settings XML file \""+ file + "\" ...");

      parser = new XMLDomParser(file);
      doc = parser.getDocument();

      if (doc == null)
        throw new NullPointerException("Parse settings failed.");

      // At least one /app-settings/properties/property element is required. A file with none,
      // including one saved from an empty map, is rejected.
      final NodeList properties = parser.selectNodeList(XPATH_PROPERTIES);
      if ( properties == null || properties.getLength() == 0 )
        throw new InvalidObjectException("Load settings failed.");

      for (int j = 0; j < properties.getLength(); j++) {
        final Node node = properties.item(j);
        final NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
          // Every child accepted by isTextNode is put under the same key, so the last such child
          // wins. A property with no text child adds nothing.
          final Node n = attributes.getNamedItem("key");
          final NodeList childs = node.getChildNodes();
          if (childs != null) {
            for (int k = 0; k < childs.getLength(); k++) {
              final Node childNode = childs.item(k);
              if (parser.isTextNode(childNode))
                put(n.getNodeValue(), childNode.getNodeValue() );
            }
          }
        }
      }
    } else {
      logger.debug("Loading properties from: "+file);
      final Properties properties = new Properties();
      try ( FileInputStream in = new FileInputStream(file) ) {
        properties.load( in );
      }
      // Keys read by Properties.load are Strings, which the cast relies on. Values go through put,
      // so they are stored as text.
      final Set keySet = properties.keySet();
      final Iterator iter = keySet.iterator();
      String key = null;
      while ( iter.hasNext() ) {
        key = (String)iter.next();
        put(key, properties.getProperty(key));
      }
    }
    // The contents are printed before isLoaded is set, and only when debug logging is on.
    print();
    isLoaded = true;
    return true;
  }

  /**
   * Save settings. File must be set earlier
   * @return TRUE succeed else FALSE
   * @throws Exception
   */
  public static boolean save() throws Exception { return save(settingsFile); }

  /**
   * Save settings.
   * @return TRUE succeed else FALSE
   * @throws Exception
   */
  public static boolean save(String filename) throws Exception { return save( new File(filename) ); }

  /**
   * Save settings.
   * @param file
   * @return TRUE succeed else FALSE
   * @throws Exception
   */
  private static boolean save(File file) throws Exception {
    // This writes the same <app-settings><properties><property key=...> layout that
    // XPATH_PROPERTIES reads, so a saved file can be loaded back. Entries follow HashMap iteration
    // order, not insertion order.
    XMLDomParser parser = new XMLDomParser();
    Document doc = parser.getDocumentBuilder().newDocument();

    Element root = doc.createElement("app-settings");
    doc.appendChild(root);

    root = doc.getDocumentElement();

    Element properties = doc.createElement("properties");
    root.appendChild(properties);

    final Set set = fHashMap.keySet();
    if (set != null) {
      final Iterator iterator = set.iterator();
      while (iterator.hasNext()) {
        final String key = iterator.next().toString();
        final Element propertyElement = doc.createElement( "property" );

        propertyElement.setAttribute("key", key);
        final Text nameText = doc.createTextNode( getString( key ) );
        propertyElement.appendChild(nameText);

        properties.appendChild(propertyElement);
      }
    }

    parser.write(doc, file);

    return true;
  }

   /**
   * Clear container
   * @throws Exception
   */
  private static void clear() throws Exception {
    fHashMap.clear();
  }

  /**
   * Add new property or replace an existing one.
   * @param key
   * @param data
   * @throws Exception
   */
  public static void put( String key, Object data) throws Exception {
    // Null data is rejected, but a null key is not checked. Any object is stored through
    // toString(), so the integer 42 becomes "42".
    if ( data == null )
      throw new IllegalArgumentException();

    fHashMap.put(key, data.toString());
  }

  /**
   * Print all properties to stdout and to the debug log.
   */
  public static void print() {
    try {
      // Each pair is also written to stdout, but only when debug is enabled. Any exception while
      // printing is ignored.
      if ( logger.isDebugEnabled() ) {
        final StringBuilder sb = new StringBuilder("Settings file: "+ settingsFile + NEW_LINE);
        final Set set = fHashMap.keySet();
        if (set != null) {
          final Iterator iterator = set.iterator();
          while (iterator.hasNext()) {
            final String key = iterator.next().toString();
            System.out.println(key+" ==> "+getString(key));
            sb.append("Property '").append(key).append("': ");
            sb.append(getString(key)).append(NEW_LINE);
          }
          logger.debug(sb.toString());
        }
      }
    } catch( Exception ex ) {}
  }

}
