/*
 * Stores the six parts of a link result exactly as given and returns them unchanged. Arrays and
 * lists are not copied, so a caller that changes them changes what every reader sees.
 * KernelLinkResult extends this class with Kernel data, and ResolutionUnit tells the two apart by
 * their type.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.Soar;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;

import java.util.List;

/** The link result of a standalone build. */
public class DefaultLinkResult implements LinkResult {
	private final LinkedType[] types;
	private final List<BasicLink> basicLinks;
	private final List<SolvedLink> solvedLinks;
	private final Resource[] resources;
	private final Soar env;
	private final SystemProperty[] properties;

	/**
	 * No argument is checked here; ResolutionUnit iterates the types and both link lists, so those
	 * must be non-null for it.
	 */
	public DefaultLinkResult(LinkedType[] types, List<BasicLink> basicLinks, List<SolvedLink> solvedLinks,
			Resource[] resources, Soar env, SystemProperty[] properties) {
		this.types = types;
		this.basicLinks = basicLinks;
		this.solvedLinks = solvedLinks;
		this.resources = resources;
		this.env = env;
		this.properties = properties;
	}

	@Override
	public LinkedType[] getTypes() {
		return types;
	}

	@Override
	public List<BasicLink> getBasicLinks() {
		return basicLinks;
	}

	@Override
	public List<SolvedLink> getSolvedLinks() {
		return solvedLinks;
	}

	@Override
	public Resource[] getResources() {
		return resources;
	}

	@Override
	public Soar getEnvironment() {
		return env;
	}

	@Override
	public SystemProperty[] getProperties() {
		return properties;
	}
}
