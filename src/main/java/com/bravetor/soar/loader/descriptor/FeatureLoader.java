package com.bravetor.soar.loader.descriptor;

import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.classpath.EntryFilter;
import com.fenreren.product.error.ErrorHandler;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.FilteredLinker;
import com.bravetor.soar.model.FeatureModule;
import com.bravetor.soar.model.ClasspathEntry;
import com.bravetor.soar.model.ModuleDescriptor;
import com.bravetor.soar.model.ref.TypeRef;
import com.bravetor.soar.model.ref.Origin;

/**
 * Loads a {@link FeatureModule} from a ".kf" entry.
 */
public class FeatureLoader extends ModuleLoader {
	
	/**
	 * Create a new loader.
	 * @param linker context
	 */
	public FeatureLoader(FilteredLinker linker) {
		super(linker);
	}
	
	@Override
	@SOAR2R.lang.annotation.Nullable
	public FeatureModule load() {
		return (FeatureModule) super.load();
	}
	
	/**
	 * Create a {@link FeatureModule} from the given entry of an archive.
	 * @param input     archive holding the module
	 * @param inputName name of the entry in the archive
	 * @return a new {@link FeatureModule}, or null if loading failed
	 */
	@SOAR2R.lang.annotation.Nullable
	@Override
	protected FeatureModule createKernel(ClasspathRoot input, String inputName) {
		ErrorHandler handler = getErrorHandler();
		String featureName = input.getFullName(inputName);
		DescriptorData body = loadModule(input, inputName);
		
		// A null content means loading failed and was already handled; no module is created.
		if (body == null)
			return null;
		
		String entryPoint = body.properties.getProperty(ENTRY_POINT_KEY);
		// The entryPoint property is mandatory: without it error 257 is reported and no module is
		// created.
		if (entryPoint == null) {
			handler.errorIn(featureName, new LoaderError().missingEntryPoint());
			return null;
		}
		
		byte[] className = loader.classNameOf(entryPoint);
		// The entry point class name is interned in the pool before the reference is built.
		byte[] internedName = getInterner().intern(className);
		TypeRef entryPointType = new TypeRef(internedName, new Origin(input.getFullName(inputName)));
		
		FeatureModule result;
		result = new FeatureModule(new ClasspathEntry(input, inputName),
				body.name, body.version, body.signature, entryPointType);
		// The entry point class is marked as required so it is loaded.
		getResolver().addRequiredType(entryPointType);
		
		return result;
	}
	
	@Override
	protected String kindName() {
		return "Feature";
	}
	
	@Override
	protected String defaultName(String inputName) {
		// Drops the ".kf" suffix, so "app.kf" gives "app"; the archive filter only accepts names
		// ending in ".kf".
		return inputName.substring(0, inputName.length() - KF_EXTENSION.length());
	}
	
	@Override
	@SOAR2R.lang.annotation.Nullable
	protected ModuleDescriptor createDefault() {
		// There is no default feature: error 259 is reported and null returned.
		getErrorHandler().report(new LoaderError().missingFeatureDefinition());
		return null;
	}
	
	@Override
	protected EntryFilter createFilter() {
		return new EntryFilter() {
			@Override
			public boolean accept(@SOAR2R.lang.annotation.Nullable String name) {
				assert name != null;
				// Only an entry named exactly "kernel.kf" is excluded; that entry is the one the
				// kernel loader takes.
				boolean kernelEntry = name.equals("kernel.kf");
				return name.endsWith(KF_EXTENSION) && !kernelEntry;
			}
		};
	}
}
