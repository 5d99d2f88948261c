package com.bravetor.soar.loader.descriptor;

import com.bravetor.soar.common.NameBuilder;
import com.bravetor.soar.common.XmlResourceLoader;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.model.kernel.ContextLocalStorage;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.Origin;
import com.bravetor.soar.support.RefFactory;

import java.util.ArrayList;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loader for the kernel intern XML resource.<br>
 * Each <i>&lt;contextLocalStorage&gt;</i> element names a field in its <i>name</i> attribute and
 * may name an initialization method in its <i>initMethod</i> attribute. Each
 * <i>&lt;property&gt;</i> element gives a property by its <i>name</i> and <i>value</i>
 * attributes.
 */
public class ContextLocalStorageLoader extends XmlResourceLoader<Void> {
	
	/** name of ".xsd" schema resource this loader interprets */
	private static final String XSD_NAME = "kernelIntern.xsd";
	/** tag of XML element that describes a CLS */
	public static final String CONTEXT_LOCAL_STORAGE_TAG = "contextLocalStorage";
	/** tag of XML element that describes a property */
	public static final String PROPERTY_TAG = "property";
	/** name of "name" attribute */
	public static final String NAME_ATTR = "name";
	/** name of "value" attribute used in {@link #PROPERTY_TAG} element */
	public static final String VALUE_ATTR = "value";
	/** name of "initMethod" attribute used in {@link #CONTEXT_LOCAL_STORAGE_TAG} element */
	public static final String INIT_METHOD_ATTR = "initMethod";
	
	private final LoaderContext loaderContext;
	/** name of the resource handled by this loader */
	@SOAR2R.lang.annotation.Nullable private String resourceName;
	/** CLS entries being parsed from resource */
	private final ArrayList<ContextLocalStorage> entries;
	
	/**
	 * Construct a new loader.
	 * @param context loader context
	 */
	public ContextLocalStorageLoader(LoaderContext context) {
		super(context.getInterner(), context.getErrorHandler());
		this.loaderContext = context;
		this.entries = new ArrayList<>();
	}
	
	/** @return the schema interpreted by this loader */
	@Override
	protected String getSchemaName() {
		return XSD_NAME;
	}
	
	/**
	 * Invoke the loader on a validated resource contents.
	 * @param name     file name of the resource
	 * @param document contents of the resource
	 */
	@Override
	@SOAR2R.lang.annotation.Nullable
	protected Void parse(String name, Document document) {
		resourceName = name;
		
		// Only an out-of-bounds index is turned into error 69; entries added before it stay.
		// Errors thrown by resolveBytes pass through to the caller.
		try {
			readDocument(document);
		} catch (ArrayIndexOutOfBoundsException exn) {
			errors.report(new LoaderError().fileParseError(name));
		}
		
		return null;
	}
	
	/**
	 * Reads the CLS entries and the properties of the document.
	 * @param document XML format of the resource contents
	 */
	protected void readDocument(Document document) {
		// One origin, the resource name, is shared by every entry of this resource.
		Origin origin = new Origin(getResourceName());
		RefFactory refFactory = loaderContext.getRefFactory();
		NodeList clsElements = document.getElementsByTagName(CONTEXT_LOCAL_STORAGE_TAG);
		ClasspathIndexer indexer = loaderContext.getModel();
		
		int i = clsElements.getLength();
		// Elements are read from last to first, so entries of one resource are added in reverse
		// document order.
		while (--i >= 0) {
			Element clsElement = (Element) clsElements.item(i);
			
			Attr contextLocalStorageName = clsElement.getAttributeNode(NAME_ATTR);
			byte[] name = resolveBytes(contextLocalStorageName.getValue());
			FieldRef contextLocalStorage = refFactory.createFieldRef(name, origin);
			// The class owning the field is marked as required so it is loaded.
			indexer.addRequiredType(contextLocalStorage.getOwner());
			
			MethodRef initMethod;
			Attr initMethodAttr = clsElement.getAttributeNode(INIT_METHOD_ATTR);
			// initMethod is optional; without it the entry keeps a null initialization method.
			if (initMethodAttr != null) {
				initMethod = refFactory.createMethodRef(resolveBytes(initMethodAttr.getValue()), origin);
				indexer.addRequiredType(initMethod.getOwner());
			} else {
				initMethod = null;
			}
			
			// the same field declared again with another initialization method
			for (ContextLocalStorage other : entries) {
				// Objects.equals lets two declarations without initMethod agree. Entries are kept
				// across calls to parse, so a clash with an earlier resource is also reported. The
				// duplicate is still added below.
				if (other.getField().equals(contextLocalStorage) && !Objects.equals(initMethod, other.getInitMethod())) {
					errors.errorIn(getResourceName(), new LoaderError()
							.duplicateContextLocalField(NameBuilder.asString(name)));
				}
			}
			
			entries.add(new ContextLocalStorage(origin, contextLocalStorage, initMethod));
		}
		
		NodeList properties = document.getElementsByTagName(PROPERTY_TAG);
		i = properties.getLength();
		while (--i >= 0) {
			Element property = (Element) properties.item(i);
			
			Attr propertyName = property.getAttributeNode(NAME_ATTR);
			Attr propertyValue = property.getAttributeNode(VALUE_ATTR);
			indexer.registerPropertyChecked(propertyName.getValue(), propertyValue.getValue(), null, true);
		}
	}
	
	/** @return the name of the resource handled by this instance */
	private String getResourceName() {
		String value = this.resourceName;
		assert value != null;
		return value;
	}
	
	/** @return all CLS entries that were parsed */
	public ContextLocalStorage[] getEntries() {
		// Returns a new array on each call; later additions do not show in it.
		return entries.toArray(new ContextLocalStorage[entries.size()]);
	}
	
	/**
	 * Converts a member name of the resource after checking it.
	 * @param key member name as written in the resource
	 * @return the converted name
	 */
	private byte[] resolveBytes(String key) {
		// An invalid name throws error 76 naming the resource, which stops reading the rest of the
		// document.
		if (!NameBuilder.isValidName(key))
			throw new LoaderError().unsupportedSymbol(key, getResourceName());
		
		return loaderContext.toBytes(key);
	}
}
