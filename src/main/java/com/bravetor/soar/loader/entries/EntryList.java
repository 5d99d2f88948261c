/*
 * Splits recorded references into basic links, which have no target, and solved links, which have
 * one. Each kind sits in its own insertion-ordered set, so a link equal to an earlier one is
 * dropped and the first position is kept.
 */
package com.bravetor.soar.loader.entries;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.loader.bytecode.Node;
import com.bravetor.soar.model.link.BasicLink;
import com.bravetor.soar.model.link.SolvedLink;
import com.bravetor.soar.model.ref.MethodRef;
import com.bravetor.soar.model.ref.Ref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The links recorded while linking the classes, without duplicates, in the order found.
 */
public class EntryList {

	private final LinkedHashSet<BasicLink> basics = new LinkedHashSet<>();
	private final LinkedHashSet<SolvedLink> solved = new LinkedHashSet<>();

	/**
	 * Records a reference from a method; it is solved when target (the linked element) is not null.
	 */
	public void add(MethodRef from, Ref to, @Nullable Node target) {
		if (target == null) {
			basics.add(new BasicLink(from, to));
		} else {
			solved.add(new SolvedLink(from, to, target));
		}
	}

	public List<BasicLink> getBasicLinks() {
		// Returns a new list on every call, so changing it leaves the recorded links untouched.
		return new ArrayList<>(basics);
	}

	public List<SolvedLink> getSolvedLinks() {
		return new ArrayList<>(solved);
	}
}
