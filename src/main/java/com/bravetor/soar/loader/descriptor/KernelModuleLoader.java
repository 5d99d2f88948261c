/*
 * Specialises ModuleLoader for the kernel descriptor. The entry filter admits a single entry name,
 * createKernel wraps the DescriptorData that loadModule reads into a KernelModule, and
 * createDefault builds a kernel without a descriptor. load narrows the base result, so every
 * factory here must yield a KernelModule or null.
 */
package com.bravetor.soar.loader.descriptor;

import com.fenreren.archive.DirectoryArchive;
import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.classpath.EntryFilter;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.model.ClasspathEntry;
import com.bravetor.soar.model.KernelModule;
import com.bravetor.soar.model.ModuleDescriptor;
import com.bravetor.soar.model.ModuleSignature;

import java.io.File;

/**
 * Loads a {@link KernelModule} from the "kernel.kf" entry.
 */
public class KernelModuleLoader extends ModuleLoader {
	
	public static final String API_SUFFIX = ".api";
	public static final String INTERN_SUFFIX = ".intern";
	
	/**
	 * Create a new loader.
	 * @param context context
	 */
	public KernelModuleLoader(LoaderContext context) {
		super(context);
	}
	
	@Override
	@SOAR2R.lang.annotation.Nullable
	public KernelModule load() {
		// The cast relies on the base loader returning what this class's factories build, all
		// KernelModule instances; null passes through unchanged.
		return (KernelModule) super.load();
	}
	
	/**
	 * Create a {@link KernelModule} from the given entry of an archive.
	 * @param input     archive holding the module
	 * @param inputName name of the entry in the archive
	 * @return a new {@link KernelModule}, or null if loading failed
	 */
	@SOAR2R.lang.annotation.Nullable
	@Override
	protected KernelModule createKernel(ClasspathRoot input, String inputName) {
		DescriptorData body = loadModule(input, inputName);
		
		// A null from loadModule becomes this method's null result.
		if (body == null)
			return null;
		
		// The module is located by the archive and entry it came from, and takes its name, version
		// and signature from the descriptor data.
		return new KernelModule(new ClasspathEntry(input, inputName), body.name, body.version, body.signature);
	}
	
	@Override
	protected String kindName() {
		return "Kernel";
	}
	
	@Override
	protected String defaultName(String inputName) {
		// The default name is always "KERNEL", whatever the entry name.
		return "KERNEL";
	}
	
	/** @return an empty kernel located in the working directory */
	@Override
	@SOAR2R.lang.annotation.Nullable
	protected ModuleDescriptor createDefault() {
		// The default kernel lives in the working directory given by the user.dir property, with
		// name "KERNEL", an empty version and an empty signature.
		return new KernelModule(new ClasspathEntry(new DirectoryArchive(
				new File(System.getProperty("user.dir"))), getKernelFileName()), "KERNEL", "",
				emptySignature());
	}
	
	private String getKernelFileName() {
		return "kernel.kf";
	}
	
	private ModuleSignature emptySignature() {
		// The signature gets six empty strings and an empty byte array.
		String[] fields = new String[6];
		// Six matches the length of CertificateParser.FIELDS, the number of subject attributes a
		// signature holds.
		for (int i = 0; i < 6; ++i)
			fields[i] = "";
		byte[] data = new byte[0];
		return new ModuleSignature(fields, data);
	}
	
	@Override
	protected EntryFilter createFilter() {
		return new EntryFilter() {
			@Override
			public boolean accept(@SOAR2R.lang.annotation.Nullable final String name) {
				// The assert runs only with assertions enabled; without them, a null name throws
				// NullPointerException in equals.
				assert name != null;
				// Only an entry named exactly "kernel.kf" is accepted, the same name the feature
				// loader excludes.
				return name.equals(getKernelFileName());
			}
		};
	}
}
