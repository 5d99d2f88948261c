/*
 * Central list of the runtime classes and members that generated images depend on. Every type name
 * is runtimePackage followed by a simple name, so the type names are slash-separated internal
 * names, and changing runtimePackage moves all of them together.
 */
package ist.microjvm;

/**
 * Internal names of the runtime classes and members that the linker and the compiler require. They are declared
 * once here; the runtime class library on the classpath must provide them (see README).
 */
public final class RuntimeNames {

    /** Package of the product's own runtime classes. */
    public static final String runtimePackage = "com/bravetor/soar/rt/";

    /** Boot class; the synthetic main method of an image is named after it. */
    public static final String mainType = runtimePackage + "Boot";

    /** Owner of the constant getters ({@code static X getY(String key)}). */
    public static final String constantsOwner = runtimePackage + "Constants";

    /** Class whose kinds are reserved to the Kernel. */
    public static final String kernelRootType = runtimePackage + "KernelObject";

    /** Marker class, never reported as a Kernel type. */
    public static final String markerType = runtimePackage + "SharedMarker";

    /** Runtime class and its start method ({@code static void start()}), exported in every image. */
    public static final String runtimeType = runtimePackage + "Runtime";
    /**
     * Holds only the bare method name; its owning class is runtimeType.
     */
    public static final String runtimeMethod = "start";

    /** Helper class and its method ({@code static void init()}), exported in every image. */
    public static final String helperType = runtimePackage + "Helper";
    /**
     * Holds only the bare method name; its owning class is helperType.
     */
    public static final String helperMethod = "init";

    private RuntimeNames() {
    }
}
