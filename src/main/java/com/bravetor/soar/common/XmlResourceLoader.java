/*
 * Turns an XML resource into a T in three steps: parse into a DOM, validate it against an XSD
 * loaded once from the classpath and cached, then let the subclass interpret it. Every failure is
 * reported to the ErrorHandler and makes load return null instead of throwing. The resource name
 * is remembered once validation passes, so locate can name it while parse runs.
 */
package com.bravetor.soar.common;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.loader.LoaderError;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.SourceLocation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads an XML resource: parses it, validates it against the XSD classpath resource named by
 * {@link #getSchemaName()}, then hands the document to {@link #parse}.
 */
public abstract class XmlResourceLoader<T> {
	protected final ByteInterner interner;
	protected final ErrorHandler errors;
	@Nullable
	private Schema schema;
	/** name of the resource being loaded */
	@Nullable
	private String current;

	protected XmlResourceLoader(ByteInterner interner, ErrorHandler errors) {
		this.interner = interner;
		this.errors = errors;
	}

	/** @return the name of the XSD resource that documents must match */
	protected abstract String getSchemaName();

	/** Interprets a valid document; may throw LoaderError code 76 for a bad name. */
	@Nullable
	protected abstract T parse(String name, Document document);

	/**
	 * Reads a resource. A file that cannot be parsed or does not match the schema is reported as
	 * code 69, an error thrown by {@link #parse} is reported; both give null.
	 */
	@Nullable
	public T load(String name, InputStream in) {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Secure processing puts the JAXP processing limits on the parser.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws only on fatal
			// ones, so schema problems are caught by the validator below.
			builder.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
			doc = builder.parse(in);
			// A missing schema resource also ends here as an IOException and is reported as a
			// parse error of the document.
			getSchema().newValidator().validate(new DOMSource(doc));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			errors.report(new LoaderError().fileParseError(name));
			return null;
		}
		// Set only once validation passed, and not cleared afterwards, so locate keeps naming the
		// last resource that reached parse.
		current = name;
		try {
			return parse(name, doc);
		} catch (LoaderError e) {
			errors.report(e);
			return null;
		}
	}

	private Schema getSchema() throws SAXException, IOException {
		Schema s = schema;
		if (s == null) {
			// The lookup uses this class's own class loader, not the subclass's.
			URL url = XmlResourceLoader.class.getClassLoader().getResource(getSchemaName());
			if (url == null) {
				throw new IOException("missing schema " + getSchemaName());
			}
			s = schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
		}
		return s;
	}

	/** @return the location of an element: the resource being parsed */
	protected SourceLocation locate(Element element) {
		String name = current;
		// The element is not used: the location is just the resource name, with line and column
		// -1, or an empty name before any load.
		return new SourceLocation(name == null ? "" : name, -1, -1);
	}
}
