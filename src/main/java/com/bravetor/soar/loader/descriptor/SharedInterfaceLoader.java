package com.bravetor.soar.loader.descriptor;

import com.fenreren.product.error.SourceLocation;
import com.bravetor.soar.common.NameBuilder;
import com.bravetor.soar.common.XmlResourceLoader;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.FilteredLinker;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.model.SharedInterface;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.model.ref.Origin;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loader for the shared interfaces XML resource. Each <i>&lt;sharedInterface&gt;</i> element names
 * a shared interface in its <i>name</i> attribute; the interface and its proxy class are registered
 * in the indexer of the {@link FilteredLinker}.
 */
public class SharedInterfaceLoader extends XmlResourceLoader<Void> {
	
	/** name of ".xsd" schema resource this loader interprets */
	private static final String SCHEMA_NAME = "fsi.xsd";
	/** tag of XML element that describes a set of shared interfaces */
	public static final String SHARED_INTERFACES_TAG = "sharedInterfaces";
	/** tag of XML element that describes a shared interface */
	public static final String SHARED_INTERFACE_TAG = "sharedInterface";
	/** tag of XML element that describes a method */
	public static final String METHOD_TAG = "method";
	/** name of "name" attribute used in XML elements */
	public static final String NAME_ATTR = "name";
	
	private final FilteredLinker loaderContext;
	@SOAR2R.lang.annotation.Nullable private String resourceName;
	
	/** origin of the resource being parsed */
	@SOAR2R.lang.annotation.Nullable private Origin owner;
	
	/** shared interfaces being parsed from resource */
	private final ArrayList<SharedInterface> sharedInterfaces;
	
	/**
	 * Construct a new loader.
	 * @param context loader context
	 */
	public SharedInterfaceLoader(FilteredLinker context) {
		super(context.getInterner(), context.getErrorHandler());
		this.loaderContext = context;
		this.sharedInterfaces = new ArrayList<>();
	}
	
	/** @return the schema interpreted by this loader */
	@Override
	protected String getSchemaName() {
		return SCHEMA_NAME;
	}
	
	/**
	 * Invoke the loader on a validated resource contents.
	 * @param name     file name of the resource
	 * @param document contents of the resource
	 */
	@Override
	@SOAR2R.lang.annotation.Nullable
	protected Void parse(String name, Document document) {
		// Set before reading, since getOwner asserts it is non-null and every reference built from
		// this resource uses it.
		owner = new Origin(name);
		readDocument(document);
		
		return null;
	}
	
	/**
	 * Registers each shared interface of the document together with its proxy class.
	 * @param document XML format of the resource contents
	 */
	protected void readDocument(Document document) {
		ClasspathIndexer indexer = loaderContext.getModel();
		NodeList interfaceElements = document.getElementsByTagName(SHARED_INTERFACE_TAG);
		
		int i = interfaceElements.getLength();
		// Elements are read from last to first, so interfaces are added in reverse document order.
		while (--i >= 0) {
			Element interfaceElement = (Element) interfaceElements.item(i);
			Attr interfaceElementName = interfaceElement.getAttributeNode(NAME_ATTR);
			
			SourceLocation location = locate(interfaceElement);
			
			// Add the interface itself
			String name = interfaceElementName.getValue();
			// An invalid name throws error 76 and stops reading; interfaces already registered
			// from this document stay registered.
			if (!NameBuilder.isValidName(name))
				throw new LoaderError().unsupportedSymbol(name, getOwner().getName());
			byte[] className = loaderContext.classNameOf(name);
			TypeRef type = new TypeRef(className, getOwner());
			// The interface is registered both as a required type and as a shared interface.
			indexer.addRequiredType(type);
			indexer.markAdded(type);
			
			// Add the proxy object
			TypeRef proxyType = createProxy(location, type);
			indexer.addRequiredType(proxyType);
			sharedInterfaces.add(new SharedInterface(type, proxyType));
		}
	}
	
	public SharedInterface[] getEntries() {
		// Shared interfaces accumulate across calls to parse; a new array is returned on each
		// call.
		return sharedInterfaces.toArray(new SharedInterface[sharedInterfaces.size()]);
	}
	
	/** @return the proxy class of the interface: its name followed by "Proxy" */
	private TypeRef createProxy(SourceLocation location, TypeRef interfaceType) {
		byte[] interfaceName = interfaceType.getName();
		// The proxy name is the interface name followed by "Proxy", so Foo gives FooProxy.
		byte[] proxyName = new NameBuilder().append(interfaceName).append("Proxy").toByteArray();
		// The proxy name is interned through the linker before the reference is made.
		final byte[] internedName = loaderContext.internName(proxyName);
		return new TypeRef(internedName, getOwner());
	}
	
	public Origin getOwner() {
		Origin value = this.owner;
		assert value != null;
		return value;
	}
}
