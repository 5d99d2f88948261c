/*
 * Extends the standalone link result with the Kernel's class map, the Feature module and the
 * shared interfaces, all held as given. ResolutionUnit.isStandalone treats any instance of this
 * class as a non-standalone link, whatever the options say.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.Soar;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;

import java.util.List;

/**
 * The link result of a Feature build: it also carries the Kernel's class map, the Feature module
 * and the shared interfaces.
 */
public class KernelLinkResult extends DefaultLinkResult {
	private final ClassMap classMap;
	private final FeatureModule feature;
	private final SharedInterface[] sharedInterfaces;

	public KernelLinkResult(LinkedType[] types, List<BasicLink> basicLinks, List<SolvedLink> solvedLinks,
			Resource[] resources, Soar env, SystemProperty[] properties, ClassMap classMap, FeatureModule feature,
			SharedInterface[] sharedInterfaces) {
		// DefaultLinkResult stores the six common parts; only the three Kernel parts are kept
		// here.
		super(types, basicLinks, solvedLinks, resources, env, properties);
		this.classMap = classMap;
		this.feature = feature;
		this.sharedInterfaces = sharedInterfaces;
	}

	public ClassMap getClassMap() {
		return classMap;
	}

	public FeatureModule getFeature() {
		return feature;
	}

	public SharedInterface[] getSharedInterfaces() {
		return sharedInterfaces;
	}
}
