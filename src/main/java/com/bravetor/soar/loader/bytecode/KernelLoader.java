package com.bravetor.soar.loader.bytecode;

import SOAR2R.lang.annotation.Nullable;
import com.bravetor.soar.loader.FilteredLinker;

import java.io.ByteArrayInputStream;

/**
 * Loader for a Java kernel, with support to read Shared Interface files.
 * 
 */
public class KernelLoader extends ClasspathIndexer
{

	/**
	 * Evaluated once, at class initialization.
	 */
	static final boolean ASSERTIONS_DISABLED = !KernelLoader.class.desiredAssertionStatus();

	/**
	 * Extension of Shared Interface files.
	 */
	public static final String SI_SUFFIX = ".si";

	/**
	 * Kernel types, indexed by their internal name.
	 */
	private final com.bravetor.collections.ArrayMap<com.bravetor.soar.model.ref.TypeRef, com.bravetor.soar.model.TypeDefinition> kernelTypes = new com.bravetor.collections.ArrayMap<>();

	/**
	 * Kernel types already reported as loaded.
	 */
	private final com.bravetor.collections.ArraySet<com.bravetor.soar.model.ref.TypeRef> loggedKernelTypes;

	/**
	 * Shared interface files loader
	 */
	private final com.bravetor.soar.loader.descriptor.SharedInterfaceLoader siLoader;

	/**
	 * Constructor.
	 * 
	 * @param linker
	 *            the linker that is currently in use
	 * @param kernel
	 *            Java kernel JAR
	 */
	public KernelLoader(FilteredLinker linker,
			com.bravetor.soar.model.ClassMap kernel)
	{
		super(linker);

		if (!ASSERTIONS_DISABLED && kernel == null)
			throw new AssertionError();

		// kernelTypes is filled before any type is added, so isKernelType works as soon as
		// construction ends.
		for (com.bravetor.soar.model.TypeDefinition definition : kernel.types())
		{
			kernelTypes.put(definition.getName(), definition);
		}

		loggedKernelTypes = new com.bravetor.collections.ArraySet<>();

		siLoader = new com.bravetor.soar.loader.descriptor.SharedInterfaceLoader(
				getLinker());
	}

	@Override
	public void addType(com.bravetor.soar.model.ref.TypeRef type)
	{
		// Kernel types never reach super.addType, so they are not indexed from the classpath. Each
		// is only logged.
		if (isKernelType(type))
		{
			// The set makes the log line appear once per type, however many references there are.
			if (loggedKernelTypes.add(type))
			{
				String typeName = context.getNamePrinter().printType(type);
				String fromName = type.reason.describe(context.getNamePrinter());
				context.log("Loaded type " + typeName + " provided by the Kernel (" +
						fromName + ")");
			}
		}
		else
		{
			super.addType(type);
		}
	}

	/**
	 * Indicate whether a type is provided by the kernel or not.
	 * 
	 * @param type
	 *            the type to test
	 * @return true if the given type is provided by the kernel, else false
	 */
	public boolean isKernelType(com.bravetor.soar.model.ref.TypeRef type)
	{
		return kernelTypes.get(type) != null;
	}

	@Override
	protected void scanPropertyLists()
	{
		// property lists are not scanned for the kernel
	}

	@Override
	protected boolean accepts(com.fenreren.classpath.ClasspathRoot root)
	{
		// Excluded archives are rejected before the base class checks run.
		if (getLinker().isLoaded(root))
		{
			return false;
		}
		return super.accepts(root);
	}

	/**
	 * Get the inner linker.
	 * 
	 * @return the inner linker.
	 */
	public FilteredLinker getLinker()
	{
		// The cast holds only while context is a FilteredLinker.
		return (FilteredLinker)context;
	}

	@Override
	protected void scanAll()
	{
		// Shared Interface files are read only after the regular scan has completed.
		super.scanAll();
		loadSiFiles();
	}

	/** 
	 * Load the shared interface files
	 */
	private void loadSiFiles()
	{
		visitMatches( 
				new com.fenreren.classpath.EntryFilter()
				{
					@Override
					public boolean accept(@Nullable String path)
					{
						assert path != null;
						return path.endsWith(SI_SUFFIX);
					}
				},
				new com.bravetor.soar.loader.scan.EntryVisitor()
				{
					@Override
					public void visit(com.fenreren.classpath.ClasspathRoot root, String path)
					{
						// Each matching entry is read fully into memory before it is parsed.
						byte[] file = root.read(path);
						String name = root.getFullName(path);
						siLoader.load(name, new ByteArrayInputStream(file));
					}
				});
	} 

	/**
	 * get the loaded Shared Interface files
	 * @return the loaded objects
	 */
	public com.bravetor.soar.model.SharedInterface[] getSiObjects()
	{
		return siLoader.getEntries();
	}
	
	/**
	 * Get the super type of a type, taken from the kernel when the kernel provides the type.
	 * 
	 * @param name
	 *            name of the type
	 * @return the super type, or <code>null</code> if none is found
	 */
	@Override
	@Nullable
	public com.bravetor.soar.model.ref.TypeRef getSuperType(com.bravetor.soar.model.ref.TypeRef name)
	{
		// A type the kernel provides takes its super type from the kernel, ahead of the classpath.
		com.bravetor.soar.model.TypeDefinition definition = kernelTypes.get(name);
		if (definition != null)
		{
			return definition.getSuperType();
		}
		return super.getSuperType(name);
	}
}
