/*
 * Loads XML Schema validators and XSLT transformers from classpath resources once, while the class
 * is first initialised, and exposes them as shared static fields. Each field hands a resource URL,
 * built by a path helper, to a factory method that opens the stream, compiles it and closes it
 * again. Checked exceptions during loading are wrapped in RuntimeException, so a resource that is
 * missing or does not compile makes class initialisation fail instead of leaving a null field.
 */
package dravedor.designer.utils;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

public final class GOTBaseXML {

    /**
     * Each name is resolved to /Schema/GOT/<name>.xsd, so "GOT" becomes /Schema/GOT/GOT.xsd.
     */
    public final static Validator validator_GOT = getValidator(getSchemaResource("GOT"));
    public final static Validator validator_Enum = getValidator(getSchemaResource("Enum"));
    public final static Validator validator_DataType = getValidator(getSchemaResource("DataType"));
    public final static Validator validator_Table = getValidator(getSchemaResource("Table"));

    public final static Validator validator_Form = getValidator(getSchemaResource("Form"));

    public final static Validator validator_MenuItem = getValidator(getSchemaResource("MenuItem"));

    public final static Validator validator_Menu = getValidator(getSchemaResource("Menu"));

    public final static Validator validator_Report = getValidator(getSchemaResource("Report"));

    /**
     * The Command schema sits outside the GOT folder, so its URL is given directly rather than
     * through getSchemaResource.
     */
    public final static Validator validator_Command = getValidator(GOTBaseXML.class.getResource("/Schema/Command/Command.xsd"));

    /**
     * Initialised after the validators, in declaration order, each from a resource under
     * /Xslt/GOT/.
     */
    public final static Transformer
            transformer_Enum = getTransformer(getXsltResource("Enum")),
            transformer_DataType = getTransformer(getXsltResource("DataType")),
            transformer_Table_Java = getTransformer(getXsltResource("Table_Java")),
            transformer_Table_JavaBase = getTransformer(getXsltResource("Table_JavaBase")),
            transformer_Table_Mapping = getTransformer(getXsltResource("Table_Mapping")),
            transformer_Map_Java = getTransformer(getXsltResource("Map_Java")),
            transformer_Map_JavaBase = getTransformer(getXsltResource("Map_JavaBase")),
            transformer_Form_Java = getTransformer(getXsltResource("Form_Java")),
            transformer_Form_JavaBase = getTransformer(getXsltResource("Form_JavaBase")),
            transformer_Form_Mxml = getTransformer(getXsltResource("Form_Mxml"));

    private GOTBaseXML() {
    }

    /**
     * The stream is closed by try-with-resources once the schema is compiled. A null URL, as
     * getResource returns for an absent resource, fails with NullPointerException, and the first
     * catch rethrows that unchanged.
     */
    private static Validator getValidator(URL schemaUrl) {
        try (InputStream schemaInput = schemaUrl.openStream()) {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = schemaFactory.newSchema(new StreamSource(schemaInput));
            return schema.newValidator();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static URL getSchemaResource(String type) {
        return GOTBaseXML.class.getResource(String.format("/Schema/GOT/%s.xsd", type));
    }

    private static Transformer getTransformer(URL xsltUrl) {
        try (InputStream xsltInput = xsltUrl.openStream()) {
            Source xslt = new StreamSource(xsltInput);
            // This JVM-wide property makes TransformerFactory.newInstance pick Saxon, and it stays
            // set for any later newInstance call in the same JVM; without Saxon on the classpath,
            // newInstance throws TransformerFactoryConfigurationError, an Error that neither catch
            // handles.
            System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
            TransformerFactory transFact = TransformerFactory.newInstance();
            return transFact.newTransformer(xslt);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a name such as "Table_Java" to /Xslt/GOT/Table_Java.xsd.
     */
    private static URL getXsltResource(String type) {
        return GOTBaseXML.class.getResource(String.format("/Xslt/GOT/%s.xsd", type));
    }

}
