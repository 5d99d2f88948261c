/*
 * Read by ResolutionUnit, which builds one resolved type per linked type and then adds the basic
 * links before the solved links as method references.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.Soar;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;

import java.util.List;

/**
 * What a link produced: the linked types, the links between their members (the call graph), the
 * resources and the system properties, with the run environment.
 */
public interface LinkResult {
	LinkedType[] getTypes();

	List<BasicLink> getBasicLinks();

	List<SolvedLink> getSolvedLinks();

	Resource[] getResources();

	Soar getEnvironment();

	SystemProperty[] getProperties();
}
