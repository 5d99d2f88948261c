/*
 * Groups a descriptor's file name, properties, certificate, module name, version and signature
 * into one value; the fields are final, but the Properties and certificate objects are stored as
 * passed.
 */
package com.bravetor.soar.loader.descriptor;

import com.bravetor.soar.model.ModuleSignature;

import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * What {@link ModuleLoader} read from a ".kf" file and its certificate.
 */
class DescriptorData {
	final String filename;
	final Properties properties;
	final X509Certificate certificate;
	final String name;
	final String version;
	final ModuleSignature signature;

	DescriptorData(String filename, Properties properties, X509Certificate certificate, String name, String version,
			ModuleSignature signature) {
		this.filename = filename;
		this.properties = properties;
		this.certificate = certificate;
		this.name = name;
		this.version = version;
		this.signature = signature;
	}
}
