/*
 * Reads the six subject attributes listed in FIELDS from a certificate and pairs them, in FIELDS
 * order, with the encoded public key; a single missing attribute stops the build with an error.
 */
package com.bravetor.soar.loader.descriptor;

import com.bravetor.soar.loader.LoaderError;
import com.bravetor.soar.model.ModuleSignature;

import java.security.cert.X509Certificate;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Builds a {@link ModuleSignature} from the subject of a module certificate.
 */
final class CertificateParser {
	/** subject attributes of a signature, in order */
	static final String[] FIELDS = { "CN", "OU", "O", "L", "ST", "C" };

	private CertificateParser() {
	}

	/**
	 * @throws LoaderError code 258 naming the first subject attribute that is missing
	 */
	static ModuleSignature parse(X509Certificate cert) {
		String[] values = new String[FIELDS.length];
		try {
			LdapName subject = new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
			// Types match ignoring case; a repeated type keeps its first value in getRdns order,
			// which starts from the rightmost attribute of the RFC 2253 name.
			for (Rdn rdn : subject.getRdns()) {
				for (int i = 0; i < FIELDS.length; i++) {
					if (FIELDS[i].equalsIgnoreCase(rdn.getType()) && values[i] == null) {
						values[i] = rdn.getValue().toString();
					}
				}
			}
		} catch (InvalidNameException e) {
			// no field can be read: the first one is reported missing
		}
		// Checked in FIELDS order, so a subject with CN and O but no OU reports OU.
		for (int i = 0; i < FIELDS.length; i++) {
			if (values[i] == null) {
				throw new LoaderError().missingCertificateField(FIELDS[i]);
			}
		}
		return new ModuleSignature(values, cert.getPublicKey().getEncoded());
	}
}
