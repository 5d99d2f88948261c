/*
 * Abstract root shared by the layouts, adding nothing beyond implementing RuntimeLayout.
 */
package ist.microjvm.image;

import ist.microjvm.RuntimeLayout;

/**
 * Common base of the layouts. It declares no field, so the {@link RuntimeLayout} constants stay
 * unambiguous in the subclasses.
 */
public abstract class LayoutBase implements RuntimeLayout {

	protected LayoutBase() {
	}
}
