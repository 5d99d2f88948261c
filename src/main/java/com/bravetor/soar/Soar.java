/*
 * Drives one run. It chooses the linker by whether a Kernel file is set, links, and stops on any
 * error or for a Feature build. It then requires a main class, builds the type hierarchy, names
 * and resolution unit, compiles them into image bytes and writes the file. Failures go to the
 * shared error handler rather than being thrown, and each stage checks the handler before going
 * on. Extern resources are copied last, even when the image write failed.
 */
package com.bravetor.soar;

import com.bravetor.soar.codegen.ErrorMessages;
import com.bravetor.soar.codegen.OptimizingCompiler;
import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.loader.FilteredLinker;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.SimpleLinker;
import com.bravetor.soar.loader.bytecode.ClasspathIndexer;
import com.bravetor.soar.loader.bytecode.LoadedEntry;
import com.bravetor.soar.loader.scan.EntryRequest;
import com.bravetor.soar.model.InlineResolutionUnit;
import com.bravetor.soar.model.LinkResult;
import com.bravetor.soar.model.ref.RootReason;
import com.bravetor.soar.support.Names;
import com.bravetor.soar.util.NameEncoding;
import com.fenreren.product.error.ErrorHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One run of the resolver: its options, its error handler, and the driver that links, compiles and
 * writes the image.
 */
public class Soar {

	private final ResolverOptions options;
	private final ErrorHandler errors;

	public Soar(ResolverOptions options, ErrorHandler errors) {
		this.options = options;
		this.errors = errors;
	}

	public ResolverOptions getOptions() {
		return options;
	}

	public ErrorHandler getErrorHandler() {
		return errors;
	}

	public void log(String message) {
		errors.log(message);
	}

	/**
	 * Links the classpath (a Feature build when a Kernel file is given), then, for a standalone build
	 * without errors, compiles the image to {@code outputDir/outputName} and copies the extern
	 * resources to {@code externalResourcesDir} when it is set.
	 */
	public void run() {
		// A Kernel file means a Feature build linked by FilteredLinker; otherwise SimpleLinker
		// links a standalone image.
		LoaderContext linker = options.kernelFilename != null ? new FilteredLinker(this) : new SimpleLinker(this);
		LinkResult result = linker.link();
		// Any error reported while linking ends the run, even when a result came back.
		if (result == null || errors.hasErrors() || options.kernelFilename != null) {
			return; // no image for a Feature
		}
		// Checked only after linking, so link errors are reported first even when no main class is
		// set.
		if (options.mainClass == null) {
			errors.report(new ErrorMessages().missingMainClass());
			return;
		}
		TypeHierarchy hierarchy = new TypeHierarchy(result);
		// Names gets the linker's intern pool; the compiler compares names to member names by
		// reference, which relies on both coming from one pool.
		Names names = new Names(linker.getInterner());
		InlineResolutionUnit unit = new InlineResolutionUnit(result, linker);
		OptimizingCompiler compiler = new OptimizingCompiler(hierarchy, names, unit);
		byte[] image = compiler.compile();
		// Both are checked, so no file is written after any compile error.
		if (image == null || errors.hasErrors()) {
			return;
		}
		File file = new File(options.outputDir, options.outputName);
		// write reports its own failure, so only success is logged here.
		if (write(file, image)) {
			log("Generated image to " + file.getAbsolutePath());
		}
		if (options.externalResourcesDir != null) {
			// Reached only for a standalone build that produced an image, whether or not the write
			// above succeeded.
			copyExternResources(linker.getModel(), new File(options.externalResourcesDir));
		}
	}

	/**
	 * Copies each resource declared extern and found on the classpath to dir, under its path.
	 */
	private void copyExternResources(ClasspathIndexer indexer, File dir) {
		// One reason object tags every load made for this option.
		RootReason reason = new RootReason("externalResourcesDir");
		for (byte[] path : indexer.getExternResources()) {
			// The decoded name serves both to find the entry and as the relative output path, so a
			// name with directories recreates them under dir.
			String name = NameEncoding.decode(path);
			LoadedEntry entry = indexer.loadEntry(new EntryRequest(name, reason), false);
			// A resource that cannot be found is only logged, and the loop goes on to the next
			// one.
			if (entry == null) {
				log("Extern resource " + name + " not found");
				continue;
			}
			File target = new File(dir, name);
			if (write(target, entry.data)) {
				log("Copied extern resource " + name + " to " + target.getAbsolutePath());
			}
		}
	}

	private boolean write(File file, byte[] data) {
		try {
			// Made absolute first, so a bare file name still has a parent directory to create; a
			// failed mkdirs shows up as the IOException from the write.
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			Files.write(file.toPath(), data);
			return true;
		} catch (IOException e) {
			errors.report(new LoaderError().fileNotWritten(file.getAbsolutePath()));
			return false;
		}
	}
}
