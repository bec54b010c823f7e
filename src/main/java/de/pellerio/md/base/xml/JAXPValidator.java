package de.pellerio.md.base.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

//*****************************************************************************
/**
 * JAXPValidator
 *
 * A class to validate an XML instance document against a given XMLSchema.
 * <p>
 * It parses the given instance XML document with a validating JAXP DocumentBuilder
 * against a given XMLSchema and keeps the validation results.
 *
 */
public class JAXPValidator
{
	/**
	 * An enumeration of the various validation error levels.
	 */
	public static enum Level {
		/** Validates "WARNING" */
		WARN,
		/** Validates "ERROR" */
		ERROR;
	};
    static Logger              logger                  = Logger.getLogger(JAXPValidator.class);
    public     static final String        ATTR_SCHEMA_LANGUAGE    = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public     static final String        ATTR_SCHEMA_SOURSE      = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    public     static final String        SCHEMA_LANGUAGE         = "http://www.w3.org/2001/XMLSchema";
    /**
     * All state and methods are static; this instance carries none of it.
     */
    private    static       JAXPValidator SINGLETON               = new JAXPValidator();
    private    static       Validator     validator               = null;

    private     JAXPValidator() {
    }

	/*************************************************************************
     * Returns the single JAXPValidator instance
     *
     * @return JAXPValidator
     */
    public static JAXPValidator getInstance() {
        return SINGLETON;
    }
    
    /*************************************************************************
     * Creates and initializes a new Validator
     *
     * @return validator
     */
    private static Validator getValidator()
    {
    	 // Each new builder gets a fresh handler, stored in the static field. So isError,
    	 // isWarning and getValidatorMessage report only on the most recent validateSchema call,
    	 // and the results of earlier calls are dropped.
    	 validator = new Validator();
    	 return validator;
    }
    
	/************************************************************************
     * Validates the given instance XML document against the given XMLSchema
     *
     * @see javax.xml.parsers.DocumentBuilder#parse
     *
     * @param schemaUrl The url to XMLSchema
     * @param xmlDocumentUrl The instance XML document url
     * @throws SAXException  If any parse errors occur.
     * @throws IOException  If any IO errors occur.
     */
	public static void validateSchema(String schemaUrl, String xmlDocumentUrl)
        throws Exception {
    	
		DocumentBuilder xmlDB = null;
	        
        try {
        	//Parse the document
        	xmlDB = getDocumentBuilder(schemaUrl);
            // Only fatal parse errors raised by the parser itself and I/O failures reach the catch
            // blocks. Both are logged and rethrown unchanged.
            xmlDB.parse(xmlDocumentUrl);
        } catch (SAXException e) {
            logger.warn("SAXException: " + e.getMessage());
            throw e;
        } catch (IOException e) {
            logger.error("IOException: " + e.getMessage());
            throw e;
        }
    }
    
  /***********************************************************************
     * Validates the given instance XML document against the given XMLSchema
     *
     * @see javax.xml.parsers.DocumentBuilder#parse
     *
     * @param schemaUrl The url to XMLSchema
     * @param inSource the XML instance
     * @throws SAXException  If any parse errors occur.
     * @throws IOException  If any IO errors occur.
     */
	public static void validateSchema(String schemaUrl, InputSource inSource)
        throws Exception {
    	
		DocumentBuilder xmlDB = null;
	        
        try {
        	//Parse the document
        	xmlDB = getDocumentBuilder(schemaUrl);
            xmlDB.parse(inSource);
        } catch (SAXException e) {
            logger.warn("SAXException: " + e.getMessage());
            throw e;
        } catch (IOException e) {
            logger.error("IOException: " + e.getMessage());
            throw e;
        }
    }

 /********************************************************************
     * A factory method to return a DocumentBuilder.
     *
     * @param schemaUrl The url to XMLSchema
     * @return  a DocumentBuilder which enables schema specific properties
     * @throws IllegalArgumentException
     *             If the attribute is not recognized
     * @throws FactoryConfigurationError
     *             If the implementation is not available or cannot be instantiated.          
     */	
    private static DocumentBuilder getDocumentBuilder(String schemaUrl) throws Exception
    {
    	DocumentBuilder builder      = null;
    	try
    	{
    	    DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
    	    // XML Schema validation works on namespace-qualified names, so namespace awareness
    	    // must stay on together with validation.
    	    dbf.setNamespaceAware(true);
    	    dbf.setValidating(true);
    	    
    	    //Do not resolve external entities of the instance document
    	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	    // If the parser does not support one of these features, setFeature throws
    	    // ParserConfigurationException, which is logged and rethrown below.
    	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	    
    	    //Set schema related properties
    	    dbf.setAttribute(ATTR_SCHEMA_LANGUAGE, SCHEMA_LANGUAGE);
    	    // schemaSource only applies once schemaLanguage is set to XML Schema, so keep these
    	    // two calls in this order and after setValidating(true).
    	    dbf.setAttribute(ATTR_SCHEMA_SOURSE, schemaUrl);  	    
    	    builder = dbf.newDocumentBuilder();     	    
    	    
    	    //Set default error handlers
    	    builder.setErrorHandler(getValidator());
       	    
    	}catch(IllegalArgumentException ie){
    		   logger.error("IllegalArgumentException: "+ ie.getMessage());
    		   throw ie;    		   
	    }catch(FactoryConfigurationError fe)
	    {
	       logger.error("FactoryConfigurationError: "+ fe.getMessage());
	       throw fe;	
	    }catch(ParserConfigurationException pe)
	    {
	       logger.error("ParserConfigurationException: " + pe.getMessage());
	       throw pe;	
	    }    	
     	return builder;       	
    }
    
    public static boolean isError() {
        return validator.validationError; 
    }

    public static boolean isWarning() {
        return validator.validationWarning; 
    }
    
    /**
     * Call only after isError or isWarning returned true; until one of the handler methods runs,
     * no exception is stored.
     */
    public static String getValidatorMessage() {
        return validator.saxParseException.getMessage();  
    }

// ****************************************************************************
    //  SUBCLASS USED FOR VALIDATION
    // ****************************************************************************
    private static class Validator extends DefaultHandler {
        public boolean validationError = false;
        public boolean validationWarning = false;
        public SAXParseException saxParseException = null;

        /**
         * error and warning only record and never throw, so parsing goes on after a schema
         * violation and validateSchema returns normally. Callers must check isError afterwards.
         */
        @Override
        public void error(SAXParseException exception) throws SAXException { 
            validationError = true;
            // Each report overwrites the one before, so the stored exception is the last problem
            // seen. A later warning replaces the message of an earlier error, while both flags
            // stay true once set.
            saxParseException = exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            validationError = true;
            saxParseException = exception;
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            validationWarning = true;
            saxParseException = exception;
        }


   }
}
