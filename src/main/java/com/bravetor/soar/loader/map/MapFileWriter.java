/*
 * Writes the link report as an XML map file. writeMap calls the add methods in a fixed order:
 * classpath, types, constants, properties, resources, then external resources; each builds one
 * section element and appends it to entries. The collected sections then become the children of a
 * single root element, and the document is serialized to a string and written to the path the
 * linker gives. A failed write is reported as a warning rather than stopping the link.
 */
package com.bravetor.soar.loader.map;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.xml.XmlFactory;
import com.fenreren.xml.XmlStringWriter;
import com.fenreren.xml.dom.Attribute;
import com.fenreren.xml.dom.Document;
import com.fenreren.xml.dom.Element;
import com.fenreren.xml.dom.Node;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.loader.constant.Constant;
import com.bravetor.soar.model.LinkResult;
import com.bravetor.soar.model.LinkedType;
import com.bravetor.soar.model.Resource;
import com.bravetor.soar.model.SystemProperty;
import com.bravetor.soar.util.NameEncoding;
import com.bravetor.soar.text.DescriptorGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MapFileWriter implements ReportWriter {

    /**
     * Element and attribute names of the map file, passed as char arrays to XmlFactory; ROOT_KEY
     * names the top element that wraps every section.
     */
    public static final char[] ROOT_KEY = "soarmap".toCharArray();
    
    public static final char[] CLASSPATH_KEY = "classpath".toCharArray();
    public static final char[] ENTRY_LOCATION_KEY = "location".toCharArray();
    public static final char[] PATH_KEY = "path".toCharArray();
    
    public static final char[] CONSTANTS_KEY = "constants".toCharArray();
    public static final char[] CONSTANT_KEY = "constant".toCharArray();
    /**
     * Several sections reuse the same attribute names such as name, value and source; each lives
     * on a different element kind, so they do not clash.
     */
    public static final char[] CONSTANT_NAME_KEY = "name".toCharArray();
    public static final char[] CONSTANT_VALUE_KEY = "value".toCharArray();
    public static final char[] CONSTANT_SOURCE_KEY = "source".toCharArray();

    public static final char[] PROPERTIES_KEY = "properties".toCharArray();
    public static final char[] PROPERTY_KEY = "property".toCharArray();
    public static final char[] PROPERTY_NAME_KEY = "name".toCharArray();
    public static final char[] PROPERTY_VALUE_KEY = "value".toCharArray();
    public static final char[] PROPERTY_SOURCE_KEY = "source".toCharArray();

    public static final char[] TYPES_KEY = "types".toCharArray();
	public static final char[] TYPE_KEY = "type".toCharArray();
	public static final char[] DESCRIPTOR_KEY = "descriptor".toCharArray();
	public static final char[] KIND_KEY = "kind".toCharArray();
	public static final char[] IS_ROOT_KEY = "isRoot".toCharArray();
	public static final char[] HAS_RUNTIME_NAME_KEY = "hasRuntimeName".toCharArray();
	/**
	 * Also used by addResources for each resource's loading cause.
	 */
	public static final char[] LOADING_CAUSE_KEY = "loadingCause".toCharArray();
	public static final char[] CONCRETE_CLASS_KEY = "concreteClass".toCharArray();

	public static final char[] RESOURCES_KEY = "resources".toCharArray();
	public static final char[] EXTERNAL_RESOURCES_KEY = "external_resources".toCharArray();
	public static final char[] RESOURCE_KEY = "resource".toCharArray();
	public static final char[] RESOURCE_NAME_KEY = "name".toCharArray();
	public static final char[] RESOURCE_LOADING_CAUSE_KEY = "loadingCause".toCharArray();
	public static final char[] RESOURCE_LOCATION_KEY = "location".toCharArray();
	
	/**
	 * Source of the classpath, the descriptor printer, the map file path, the log and the error
	 * handler used while writing.
	 */
	public LoaderContext linker;
	/**
	 * Section elements in the order the add methods append them; writeMap copies them, in that
	 * order, as the root element's children.
	 */
	public ArrayList<Node> entries;

	public MapFileWriter(LoaderContext linker) {
		this.linker = linker;
		entries = new ArrayList<Node>();
	}
	
	/**
	 * Types and properties come from the link result, constants and both resource lists from the
	 * indexer, and the classpath from the linker.
	 */
	public void writeMap(ClasspathIndexer indexer, LinkResult model) {
		addClasspathEntries(linker.getClasspath());
		LinkedType[] types = model.getTypes();
		addTypes(types);
		
		addConstants(indexer.getConstantLoader().getConstants());
		
		addProperties(model.getProperties());
		
		addResources(indexer.getResources());
		addExternalResources(indexer.getExternResources());
		
		
		Element root = XmlFactory.createElement(ROOT_KEY, (Attribute []) null);
		Node [] elements = new Node[entries.size()];
		entries.toArray(elements);
		root.children = elements;
		
		Document doc = XmlFactory.createDocument(null, root);
		
		// The whole document is built in memory as a string before any file is opened.
		XmlStringWriter docStr = new XmlStringWriter();
		doc.write(docStr);
		
		// mkdirs on the parent does nothing when the directory exists; its result is ignored, and
		// a real failure surfaces as the IOException below.
		String fileName = linker.getMapFilePath();
		
		//Create the mapFile directory if necessary
		new File(new File(fileName).getParent()).mkdirs();
		
		// Try-with-resources closes the writer on both paths; the log line is reached only after
		// the write succeeded, and an IOException becomes a warning naming the file.
		try (FileWriter fw = new FileWriter(fileName)) {
			fw.write(docStr.toString());
			linker.log("Generated map file to " + fileName);
		} catch (IOException e) {
			linker.getErrorHandler().reportWarning(new LoaderError().fileNotWritten(fileName));
		}
		
	}

	
	
	public void addTypes(LinkedType[] types) {
		DescriptorGenerator descriptorGenerator = linker.getNamePrinter();
		Element[] xmlTypes = new Element[types.length];
		// Counts down from the last index while storing at the same index, so the array keeps the
		// input order until it is sorted.
		for (int i = types.length; --i >= 0 ;) {
			LinkedType type = types[i];
			ArrayList<Attribute> tmpXmlTypeAttributes = new ArrayList<Attribute>();
			
			// The descriptor is added first because sortByName is called with index 0, so types
			// end up ordered by descriptor text.
			tmpXmlTypeAttributes.add(XmlFactory.createAttribute(DESCRIPTOR_KEY, descriptorGenerator.generate(type.getDescriptor())));
			tmpXmlTypeAttributes.add(XmlFactory.createAttribute(KIND_KEY, type.getKind().toString()));
			tmpXmlTypeAttributes.add(XmlFactory.createAttribute(IS_ROOT_KEY, type.isRoot()));
			tmpXmlTypeAttributes.add(XmlFactory.createAttribute(HAS_RUNTIME_NAME_KEY, type.hasRuntimeName()));
			// The descriptor of a linked type is the loader's type reference, which carries why it was loaded.
			String loadingCause = type.getDescriptor().reason.describe(descriptorGenerator);
			tmpXmlTypeAttributes.add(XmlFactory.createAttribute(LOADING_CAUSE_KEY, loadingCause));
			// Only classes and interfaces get concreteClass, "true" for a class and "false" for an
			// interface; other kinds have five attributes instead of six.
			if (type.isClassOrInterface()) {
				boolean isInterface = type.isInterface();
				tmpXmlTypeAttributes.add(XmlFactory.createAttribute(CONCRETE_CLASS_KEY, String.valueOf(!isInterface)));
			}
			
			Attribute[] xmlTypeAttributes = new Attribute[tmpXmlTypeAttributes.size()];
			tmpXmlTypeAttributes.toArray(xmlTypeAttributes);
			
			xmlTypes[i]  = XmlFactory.createElement(TYPE_KEY, xmlTypeAttributes);
		}
		sortByName(xmlTypes, 0);
		
		Element typesTag = XmlFactory.createElement(TYPES_KEY, new Attribute[0]);
		typesTag.children = xmlTypes;
		entries.add(typesTag);
	}



	/**
	 * Unlike most sections, classpath entries are not sorted and keep the classpath order.
	 */
	public void addClasspathEntries(ClasspathRoot[] classpath) {
		Element[] xmlClasspathEntries = new Element[classpath.length];
		for (int i = classpath.length; --i >= 0 ; ) {
			ArrayList<Attribute> tmpXmlClasspathEntryAttributes = new ArrayList<Attribute>();
			addClasspathLocation(classpath[i], tmpXmlClasspathEntryAttributes);
			
			Attribute[] xmlClasspathEntryAttributes = new Attribute[tmpXmlClasspathEntryAttributes.size()];
			tmpXmlClasspathEntryAttributes.toArray(xmlClasspathEntryAttributes);
			
			xmlClasspathEntries[i] = XmlFactory.createElement(PATH_KEY, xmlClasspathEntryAttributes);
		}
		
		Element classpathTag = XmlFactory.createElement(CLASSPATH_KEY, (Attribute []) null);
		classpathTag.children = xmlClasspathEntries;
		entries.add(classpathTag);
	}

	/**
	 * Protected so a subclass can add attributes to each path element; the default adds only the
	 * entry file's absolute path as location.
	 */
	protected void addClasspathLocation(ClasspathRoot classpathEntry, ArrayList<Attribute> tmpXmlClasspathEntryAttributes) {
		String path = classpathEntry.getFile().getAbsolutePath();
		tmpXmlClasspathEntryAttributes.add(XmlFactory.createAttribute(ENTRY_LOCATION_KEY, path));
	}

	/**
	 * Every constant gets exactly three attributes, name, value and source, with name at index 0
	 * for the sort.
	 */
	public void addConstants(Constant[] constants) {
		Element[] xmlConstants = new Element[constants.length];
		for (int i = constants.length; --i >= 0 ;) {
			Constant constant = constants[i];
			Attribute[] xmlConstantAttributes = new Attribute[3];
			xmlConstantAttributes[0] = XmlFactory.createAttribute(CONSTANT_NAME_KEY, constant.name);
			xmlConstantAttributes[1] = XmlFactory.createAttribute(CONSTANT_VALUE_KEY, constant.value);
			xmlConstantAttributes[2] = XmlFactory.createAttribute(CONSTANT_SOURCE_KEY, constant.source);
			xmlConstants[i] = XmlFactory.createElement(CONSTANT_KEY, xmlConstantAttributes);
		}
		sortByName(xmlConstants, 0);
		
		Element constantsTag = XmlFactory.createElement(CONSTANTS_KEY, (Attribute[]) null);
		constantsTag.children = xmlConstants;
		entries.add(constantsTag);
	}
	
	public void addProperties(SystemProperty[] properties) {
		Element[] xmlProperties = new Element[properties.length];
		for (int i = properties.length; --i >= 0 ;) {
			SystemProperty property = properties[i];
			Attribute[] xmlPropertyAttributes = new Attribute[3];
			com.bravetor.soar.model.ClasspathEntry origin = property.getSource();
			// A null source is written as the literal user_option; otherwise the source is the
			// classpath entry's location.
			String source = origin == null ? "user_option" : origin.getLocation();
			xmlPropertyAttributes[0] = XmlFactory.createAttribute(PROPERTY_NAME_KEY, property.getName());
			xmlPropertyAttributes[1] = XmlFactory.createAttribute(PROPERTY_VALUE_KEY, property.getValue());
			xmlPropertyAttributes[2] = XmlFactory.createAttribute(PROPERTY_SOURCE_KEY, source);
			xmlProperties[i] = XmlFactory.createElement(PROPERTY_KEY, xmlPropertyAttributes);
		}
		
		sortByName(xmlProperties, 0);
		
		Element propertiesTag = XmlFactory.createElement(PROPERTIES_KEY, (Attribute[]) null);
		propertiesTag.children = xmlProperties;
		entries.add(propertiesTag);
	}
	
	public void addResources(Resource[] resources) {
		DescriptorGenerator descriptorGenerator = linker.getNamePrinter();
		Element[] xmlResources = new Element[resources.length];
		for (int i = resources.length; --i >= 0 ;) {
			Resource resource = resources[i];
			ArrayList<Attribute> tmpXmlResourceAttributes = new ArrayList<Attribute>();
			
			// Resource paths are raw bytes, decoded to text so they can be both written and sorted
			// as strings.
			tmpXmlResourceAttributes.add(XmlFactory.createAttribute(RESOURCE_NAME_KEY, bytesToString(resource.getPath())));
			tmpXmlResourceAttributes.add(XmlFactory.createAttribute(RESOURCE_LOCATION_KEY, resource.getSource().getLocation()));
			tmpXmlResourceAttributes.add(XmlFactory.createAttribute(LOADING_CAUSE_KEY, resource.getLoadingCause().describe(descriptorGenerator)));
			
			Attribute[] xmlResourceAttributes = new Attribute[tmpXmlResourceAttributes.size()];
			tmpXmlResourceAttributes.toArray(xmlResourceAttributes);
			
			xmlResources[i]  = XmlFactory.createElement(RESOURCE_KEY, xmlResourceAttributes);
		}
		
		sortByName(xmlResources, 0);
		
		Element resourcesTags = XmlFactory.createElement(RESOURCES_KEY, (Attribute[]) null);
		resourcesTags.children = xmlResources;
		entries.add(resourcesTags);
	}

	/**
	 * External resources carry only a name and, unlike resources, are left in the order the
	 * indexer returns them.
	 */
	public void addExternalResources(byte[][] externResources) {
		Element[] xmlExternalResources = new Element[externResources.length];
		for (int i = externResources.length; --i >= 0 ;) {
			Attribute[] xmlExternalResourceAttributes = new Attribute[1];
			byte[] resource = externResources[i];
			xmlExternalResourceAttributes[0] = XmlFactory.createAttribute(RESOURCE_NAME_KEY, bytesToString(resource));
			xmlExternalResources[i]  = XmlFactory.createElement(RESOURCE_KEY, xmlExternalResourceAttributes);
		}
		Element externalResourcesRoot = XmlFactory.createElement(EXTERNAL_RESOURCES_KEY, (Attribute[]) null);
		externalResourcesRoot.children = xmlExternalResources;
		entries.add(externalResourcesRoot);
		
	}
	

	/**
	 * Orders elements by the text of the attribute at indexOfName, which every caller passes as 0.
	 * String.compareTo compares UTF-16 code units, so the order is case-sensitive: "Zeta" sorts
	 * before "alpha" because 'Z' is 90 and 'a' is 97. Arrays.sort on objects is stable, so
	 * elements with equal names keep the order they had in the array.
	 */
	private static void sortByName(Element[] elements, final int indexOfName ) {
		Arrays.sort(elements, new Comparator<Element>() {
			@Override
			public int compare(@Nullable Element e1, @Nullable Element e2) {
				assert e1 != null & e2 != null;
				
				// value.chars is copied into a new String for each comparison, and every element
				// must have an attribute at that index.
				String name1 = new String(e1.attributes[indexOfName].value.chars);
				String name2 = new String(e2.attributes[indexOfName].value.chars);
				
				return name1.compareTo(name2);
			}
		});
	}
	
	/**
	 * Converts raw name bytes to text with NameEncoding.
	 */
	private String bytesToString(byte[] bytes) {
		return NameEncoding.decode(bytes);
	}
	
}
