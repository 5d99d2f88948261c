/*
 * Parses XML require files, whose schema is named as require.xsd, into a RequireResult of type,
 * special type, method and field references. For each type, method and field element, the name
 * attribute is validated and converted to bytes. It is then resolved through one cache that all
 * three kinds share, so a name seen again returns the same ref object. parseDocument gathers the
 * members of every require element in the document, and parseElement gathers them from a single
 * element the caller provides.
 */
package com.bravetor.soar.loader.require;

import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.model.ref.FieldRef;
import com.bravetor.soar.model.ref.FileOrigin;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.Origin;
import com.bravetor.soar.model.ref.Ref;
import com.bravetor.soar.model.ref.SpecialTypeRef;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.common.NameBuilder;
import com.bravetor.soar.support.RefFactory;
import com.bravetor.soar.common.XmlResourceLoader;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RequireLoader extends XmlResourceLoader<RequireResult> {
	private static final String SCHEMA_FILE = "require.xsd";
	public static final String REQUIRE_TAG = "require";
	public static final String TYPE_TAG = "type";
	public static final String FIELD_TAG = "field";
	public static final String METHOD_TAG = "method";

	public static final String NAME_ATTR = "name";

	private final LoaderContext loaderContext;
	/**
	 * Shared by types, methods and fields and kept for the loader's lifetime. Refs created by
	 * earlier calls are therefore reused by later ones.
	 */
	private final Hashtable<byte[], Ref> cache;
	private final RefFactory refFactory;

	public RequireLoader(final LoaderContext loaderContext) {
		super(loaderContext.getInterner(), loaderContext.getErrorHandler());
		this.loaderContext = loaderContext;
		this.refFactory = loaderContext.getRefFactory();
		this.cache = new Hashtable<>();
	}

	@Override
	protected String getSchemaName() {
		return SCHEMA_FILE;
	}

	/**
	 * An ArrayIndexOutOfBoundsException during the walk is reported as a parse error for the file
	 * and yields null. Other exceptions, such as the LoaderError from toNameBytes, propagate to
	 * the caller.
	 */
	@SOAR2R.annotation.meta.Keep
	@Override
	protected RequireResult parse(final String filename, final Document doc) {
		try {
			return parseDocument(doc, new FileOrigin(filename));
		} catch (ArrayIndexOutOfBoundsException unused) {
			errors.report(new LoaderError().fileParseError(filename));
			return null;
		}
	}

	protected RequireResult parseDocument(final Document doc, final FileOrigin location) {
		final NodeList rootElements = doc.getElementsByTagName(REQUIRE_TAG);
		final ArrayList<TypeRef> types = new ArrayList<>();
		final ArrayList<SpecialTypeRef> specialTypes = new ArrayList<>();
		final ArrayList<MethodRef> methods = new ArrayList<>();
		final ArrayList<FieldRef> fields = new ArrayList<>();

		// Require elements are walked from last to first, and each adds its members to the same
		// four lists.
		int i = rootElements.getLength();
		while (--i >= 0) {
			collectMembers(doc, (Element) rootElements.item(i), types, specialTypes, methods, fields, location);
		}
		return new RequireResult(
				types.toArray(new TypeRef[types.size()]),
				specialTypes.toArray(new SpecialTypeRef[specialTypes.size()]),
				methods.toArray(new MethodRef[methods.size()]),
				fields.toArray(new FieldRef[fields.size()]));
	}

	public RequireResult parseElement(final Document doc, final Element fragment, final FileOrigin location) {
		final ArrayList<TypeRef> types = new ArrayList<>();
		final ArrayList<SpecialTypeRef> specialTypes = new ArrayList<>();
		final ArrayList<MethodRef> methods = new ArrayList<>();
		final ArrayList<FieldRef> fields = new ArrayList<>();
		collectMembers(doc, fragment, types, specialTypes, methods, fields, location);
		return new RequireResult(
				types.toArray(new TypeRef[types.size()]),
				specialTypes.toArray(new SpecialTypeRef[specialTypes.size()]),
				methods.toArray(new MethodRef[methods.size()]),
				fields.toArray(new FieldRef[fields.size()]));
	}

	protected void collectMembers(final Document doc, final Element fragment, final ArrayList<TypeRef> types,
			final ArrayList<SpecialTypeRef> specialTypes, final ArrayList<MethodRef> methods, final ArrayList<FieldRef> fields, final FileOrigin location) {
		// Types are collected first, then methods, then fields. Each collector matches tagged
		// descendants at any depth below the fragment.
		collectTypes(doc, fragment, types, specialTypes, location);
		collectMethods(doc, fragment, methods, location);
		collectFields(doc, fragment, fields, location);
	}

	protected void collectTypes(final Document doc, final Element fragment, final ArrayList<TypeRef> types,
			final ArrayList<SpecialTypeRef> specialTypes, final FileOrigin location) {
		final NodeList list = fragment.getElementsByTagName(TYPE_TAG);
		int i = list.getLength();
		while (--i >= 0) {
			// An array type is cast to SpecialTypeRef, so the factory must return that class for
			// arrays; every other type goes into the plain list. Because the loop runs backwards,
			// each list holds its entries in reverse document order.
			final TypeRef type = resolveType(toNameBytes(((Element) list.item(i)).getAttributeNode(NAME_ATTR).getValue(), location), location);
			if (type.isArray()) {
				specialTypes.add((SpecialTypeRef)type);
			} else {
				types.add(type);
			}
		}
	}

	protected void collectMethods(final Document doc, final Element fragment, final ArrayList<MethodRef> methods, final FileOrigin location) {
		final NodeList list = fragment.getElementsByTagName(METHOD_TAG);
		int i = list.getLength();
		while (--i >= 0) {
			// Every method collected here is resolved with the boolean set to false.
			methods.add(resolveMethod(toNameBytes(((Element) list.item(i)).getAttributeNode(NAME_ATTR).getValue(), location), false, location));
		}
	}

	protected void collectFields(final Document doc, final Element fragment, final ArrayList<FieldRef> fields, final FileOrigin location) {
		final NodeList list = fragment.getElementsByTagName(FIELD_TAG);
		int i = list.getLength();
		while (--i >= 0) {
			fields.add(resolveField(toNameBytes(((Element) list.item(i)).getAttributeNode(NAME_ATTR).getValue(), location), location));
		}
	}

	/**
	 * A name that fails NameBuilder.isValidName throws an unsupportedSymbol LoaderError naming the
	 * file, instead of being skipped.
	 */
	private byte[] toNameBytes(final String name, final FileOrigin location) {
		if (!NameBuilder.isValidName(name)) {
			throw new LoaderError().unsupportedSymbol(name, location.getFileName());
		}
		return loaderContext.toBytes(name);
	}

	// Returns the cached type reference for the name, creating it on first use.
	public TypeRef resolveType(final byte[] name, final Origin origin) {
		// The cast expects any entry already stored under this key to be a TypeRef.
		TypeRef type = (TypeRef) cache.get(name);
		if (type == null) {
			type = refFactory.createTypeRef(name, origin);
			cache.put(name, type);
		}
		return type;
	}

	// Returns the cached method reference for the name, creating it on first use.
	public MethodRef resolveMethod(final byte[] name, final boolean flag, final Origin origin) {
		MethodRef method = (MethodRef) cache.get(name);
		if (method == null) {
			method = refFactory.createMethodRef(name, origin);
			cache.put(name, method);
		}
		return method;
	}

	// Returns the cached field reference for the name, creating it on first use.
	public FieldRef resolveField(final byte[] name, final Origin origin) {
		FieldRef field = (FieldRef) cache.get(name);
		if (field == null) {
			field = refFactory.createFieldRef(name, origin);
			cache.put(name, field);
		}
		return field;
	}
}
