/*
 * A process-wide list of layouts, guarded by the class lock so that registering and reading can
 * happen on different threads.
 */
package ist.microjvm.image;

import ist.microjvm.RuntimeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layouts created so far that own a buffer. A layout is registered once its buffer exists.
 */
public final class ImageRegistry {
	private static final List<RuntimeLayout> layouts = new ArrayList<RuntimeLayout>();

	private ImageRegistry() {
	}

	public static synchronized void register(RuntimeLayout layout) {
		// Registering the same layout twice lists it twice.
		layouts.add(layout);
	}

	/** The registered layouts, in registration order. */
	public static synchronized RuntimeLayout[] getLayouts() {
		// Returns a new array, so later registrations do not change an array that was already
		// handed out.
		return layouts.toArray(new RuntimeLayout[layouts.size()]);
	}
}
