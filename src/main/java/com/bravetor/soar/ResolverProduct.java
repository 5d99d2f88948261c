/*
 * Owns one ResolverOptions, hands it out to be filled in, and on execute runs a new Soar driver
 * with those options and the given error handler.
 */
package com.bravetor.soar;

import com.fenreren.product.Product;
import com.fenreren.product.error.ErrorHandler;

/**
 * The resolver: links the classpath and compiles the image (see {@link Soar#run()}).
 */
public class ResolverProduct extends Product {

	private final ResolverOptions options = new ResolverOptions();

	@Override
	public ResolverOptions getOptions() {
		return options;
	}

	@Override
	public void execute(ErrorHandler errors) {
		new Soar(options, errors).run();
	}
}
