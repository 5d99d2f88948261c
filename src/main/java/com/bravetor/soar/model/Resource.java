package com.bravetor.soar.model;

import com.bravetor.soar.model.ref.Reason;

/** A resource put into the image (or copied beside it when extern), with its alignment. */
public class Resource {
	/**
	 * Records a resource chosen for the image together with the reasons it was loaded and given
	 * its alignment. The loading cause is fixed, while the alignment can only grow and its cause
	 * follows it.
	 */
	private final ClasspathEntry source;
	private final byte[] path;
	private int alignment;
	private final Reason loadingCause;
	private Reason alignmentCause;

	public Resource(ClasspathEntry source, byte[] path, int alignment, Reason cause) {
		this.source = source;
		this.path = path;
		this.alignment = alignment;
		this.loadingCause = cause;
		this.alignmentCause = cause;
	}

	/** The path of the resource in the classpath (interned). */
	public byte[] getPath() {
		return path;
	}

	public ClasspathEntry getSource() {
		return source;
	}

	public int getAlignment() {
		return alignment;
	}

	/** Raises the alignment to alignment, which cause asked for. */
	public void align(int alignment, Reason cause) {
		// Only a strictly greater alignment counts. With alignment 4, align(8, a) sets 8 and cause
		// a. A later align(8, b) or align(2, b) changes nothing, so the first cause asking for the
		// maximum is kept.
		if (alignment > this.alignment) {
			this.alignment = alignment;
			this.alignmentCause = cause;
		}
	}

	public Reason getLoadingCause() {
		return loadingCause;
	}

	/** Why the resource has its current alignment. */
	public Reason getAlignmentCause() {
		return alignmentCause;
	}
}
