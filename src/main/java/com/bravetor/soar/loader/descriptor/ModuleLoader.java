/*
 * Finds the one kernel descriptor on the classpath and turns it into a ModuleDescriptor.
 * Subclasses supply the entry filter, the way a found file becomes a descriptor, and a default
 * when none is found. loadModuleChecked reads the descriptor as a Properties file and requires a
 * companion certificate with the same stem. It parses that certificate as X.509, requires a
 * version, and derives a ModuleSignature from the certificate. It then registers the required
 * types, immutables and resources with the classpath indexer before returning DescriptorData.
 * Errors go to the context's ErrorHandler and are signalled by a null result.
 */
package com.bravetor.soar.loader.descriptor;

import com.fenreren.classpath.ClasspathRoot;
import com.fenreren.classpath.EntryFilter;
import com.fenreren.product.error.ErrorHandler;
import com.bravetor.bytes.ByteInterner;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.ErrorCodes;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.loader.scan.EntryVisitor;
import com.bravetor.soar.model.ModuleDescriptor;
import com.bravetor.soar.model.ModuleSignature;
import com.bravetor.soar.model.ref.FileOrigin;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

public  abstract class ModuleLoader {
	/**
	 * These constants name the descriptor and certificate extensions, the property keys read from
	 * a descriptor, and the separators that split their values.
	 */
	public static final String KERNEL_PREFIX = "kernel";
	public static final String KF_EXTENSION = ".kf";
	public static final String CERT_EXTENSION = ".cert";
	public static final String ENTRY_POINT_KEY = "entryPoint";
	public static final String NAME_KEY = "name";
	public static final String VERSION_KEY = "version";
	public static final String LIST_SEPARATOR = ",";
	public static final String IMMUTABLES_KEY = "immutables";
	public static final String ENTRY_SEPARATOR = ":";
	public static final String RESOURCES_KEY = "resources";
	public static final String REQUIRED_TYPES_KEY = "requiredTypes";
	public static final String RESOURCE_SEPARATOR = ":";

	/**
	 * Shared context giving the classpath model, error handler, interner, byte conversion and log.
	 */
	protected final LoaderContext loader;

	public ModuleLoader(final LoaderContext loader) {
		this.loader = loader;
	}

	/**
	 * The first matching file is loaded through createKernel and remembered by its full name. Each
	 * later match is reported as a duplicate naming both files and is otherwise ignored.
	 * createDefault is used only when nothing matched, so a match whose createKernel returned null
	 * makes load return null.
	 */
	@SOAR2R.annotation.meta.Keep
	public ModuleDescriptor load() {
		final EntryFilter filter = createFilter();
		final ResultHolder holder = new ResultHolder();
		final EntryVisitor visitor = new EntryVisitor() {
			@Override
			public void visit(final ClasspathRoot archive, final String filename) {
				if (holder.kernelName == null) {
					// Store the kernel file name and load it
					holder.kernelName = archive.getFullName(filename);
					holder.kernel = createKernel(archive, filename);
					assert (holder.kernel != null || getErrorHandler().hasErrors());

				} else {
					// The kernel is duplicated => report an error
					final String otherName = archive.getFullName(filename);
					loader.getErrorHandler().report(new LoaderError().duplicateKernelFile(otherName, holder.kernelName));
				}
			}
		};
		getResolver().visitMatchesOnce(filter, visitor, false);

		return (holder.kernelName == null) ? createDefault() : holder.kernel;
	}

	@SOAR2R.annotation.meta.Keep
	protected abstract ModuleDescriptor createKernel(ClasspathRoot arch, String kernelFile);

	@SOAR2R.annotation.meta.Keep
	protected abstract ModuleDescriptor createDefault();

	protected abstract EntryFilter createFilter();

	/**
	 * A mutable box that lets the anonymous visitor record the first kernel file and its
	 * descriptor for load to read afterwards.
	 */
	static class ResultHolder {
		@SOAR2R.annotation.meta.Keep
		public ModuleDescriptor kernel;
		@SOAR2R.annotation.meta.Keep
		public String kernelName;
	}

	protected abstract String defaultName(final String kernelFile);

	protected abstract String kindName();

	/**
	 * A missing requiredTypes property does nothing. The value "a, ,b" registers b and then a,
	 * since blank entries are dropped and the loop runs from the end; each root type gets the
	 * descriptor file as its origin.
	 */
	protected void loadRequiredTypes(final String moduleFile, final Properties descriptor) {
		final FileOrigin location = new FileOrigin(moduleFile);
		final String allRequiredTypes = descriptor.getProperty(REQUIRED_TYPES_KEY);
		if (allRequiredTypes == null) {
			return;
		}
		final ClasspathIndexer resolver = getResolver();
		final String[] requiredTypes = splitTrimmed(allRequiredTypes.split(LIST_SEPARATOR));
		int i = requiredTypes.length;
		while (--i >= 0) {
			final String requiredType = requiredTypes[i];
			resolver.addRootType(requiredType, location);
		}
	}

	protected ClasspathIndexer getResolver() {
		return loader.getModel();
	}

	/**
	 * Works like loadRequiredTypes, but the value is split on ':' and each entry goes to
	 * addImmutable.
	 */
	private void loadImmutables(final String moduleFile, final Properties descriptor) {
		final FileOrigin location = new FileOrigin(moduleFile);
		final String allImmutables = descriptor.getProperty(ModuleLoader.IMMUTABLES_KEY);
		if (allImmutables == null) {
			return;
		}
		final ClasspathIndexer resolver = getResolver();
		final String[] immutables = ModuleLoader.splitTrimmed(allImmutables.split(ENTRY_SEPARATOR));
		int i = immutables.length;
		while (--i >= 0) {
			final String immutable = immutables[i];
			resolver.addImmutable(immutable, location);
		}
	}

	/**
	 * Resource entries are split on ':' and converted to bytes before being registered.
	 */
	protected void loadResources(final String moduleFile, final Properties descriptor) {
		final FileOrigin location = new FileOrigin(moduleFile);
		final String allResources = descriptor.getProperty(ModuleLoader.RESOURCES_KEY);
		if (allResources == null) {
			return;
		}
		final ClasspathIndexer resolver = getResolver();
		final String[] resources = ModuleLoader.splitTrimmed(allResources.split(RESOURCE_SEPARATOR));
		int i = resources.length;
		while (--i >= 0) {
			final String resource = resources[i]; 
			resolver.addResource(loader.toBytes(resource), location);
		}
	}

	protected ByteInterner getInterner() {
		return loader.getInterner();
	}

	/**
	 * Falls back to the subclass default when the descriptor has no name property.
	 */
	private String getKernelName(final Properties props, final String defaultName) {
		final String kernelProp = props.getProperty(NAME_KEY);
		return (kernelProp == null)?defaultName:kernelProp;
	}

	@SOAR2R.annotation.meta.Keep
	protected DescriptorData loadModule(final ClasspathRoot archive, final String kernelFile) {
		return loadModuleChecked(archive, kernelFile, true);
	}

	/**
	 * report only governs the two errors for an unreadable or unparsable descriptor. Every later
	 * failure is always reported, and every failure returns null.
	 */
	@SOAR2R.annotation.meta.Keep
	protected DescriptorData loadModuleChecked(final ClasspathRoot arch, final String kernelFile, final boolean report) {
		final ErrorHandler errors = getErrorHandler();
		final Properties descriptor = new Properties();
		final byte bytes[] = arch.read(kernelFile);
		final String filename = arch.getFullName(kernelFile);
		if (bytes == null) {
			if (report) {
				errors.report(new LoaderError().fileNotLoaded(filename));
			}
			return null;
		}
		try {
			descriptor.load(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			if (report) {
				errors.report(new LoaderError().fileNotLoaded(filename));
			}
			return null;
		}
		// kernelFile is expected to end in .kf. For example, "kernel.kf" gives the stem "kernel"
		// and the certificate "kernel.cert", read from the same archive.
		final String stem = kernelFile.substring(0, kernelFile.length() - KF_EXTENSION.length());
		final String certAlias = stem + CERT_EXTENSION;
		final byte[] derCert = arch.read(certAlias);
		if (derCert == null) {
			errors.errorIn(arch.getFile().getAbsolutePath(), new LoaderError().missingCertificateFile(arch.getFullName(certAlias)));
			return null;
		}
		final CertificateFactory certFactory;
		try {
			certFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			// A missing X.509 factory is not a problem with this file, so it is thrown as an
			// internal error instead of returning null.
			throw new ErrorCodes().internalError(79);
		}
		X509Certificate cert = null;
		try {
			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(derCert));
		} catch (CertificateException e) {
			errors.errorIn(arch.getFullName(certAlias), new LoaderError().invalidCertificateFile(arch.getFullName(certAlias)));
			return null;
		}

		final String kernelName = getKernelName(descriptor, defaultName(kernelFile));

		final String version = descriptor.getProperty(VERSION_KEY);
		if (version == null) {
			errors.errorIn(filename, new LoaderError().missingVersion());
			return null;
		}

		final ModuleSignature identity;
		try {
			// CertificateParser signals a certificate it cannot use with a LoaderError, which is
			// reported against the descriptor file.
			identity = CertificateParser.parse(cert);
		} catch (LoaderError error) {
			errors.errorIn(filename, error);
			return null;
		}
		// Registration happens only after every check has passed, so a rejected descriptor adds
		// nothing to the indexer.
		loadRequiredTypes(filename, descriptor);
		loadImmutables(filename, descriptor);
		loadResources(filename, descriptor);
		loader.log("Loaded " + kindName() + " " + kernelName + " from file " + filename);
		return new DescriptorData(filename, descriptor, cert, kernelName, version, identity);
	}

	protected ErrorHandler getErrorHandler() {
		return loader.getErrorHandler();
	}

	// Trims every entry and drops the empty ones.
	public static String[] splitTrimmed(final String[] input) {
		// For example, [" x ", "", "y"] yields ["x", "y"], and an input of only blanks yields an
		// empty array.
		final ArrayList<String> ents = new ArrayList<>();
		for (int i = 0; i < input.length; i++) {
			final String ent = input[i];
			final String trimmed = ent.trim();
			if (!trimmed.isEmpty()) {
				ents.add(trimmed);
			}
		}
		return ents.toArray(new String[ents.size()]);
	}
}
