/*
 * Holds the target architecture as shared static state. It is little-endian by default until the
 * image writer replaces it.
 */
package ist.microjvm.config;

import ist.platform.target.arch.Architecture;

/**
 * The target of the image being compiled; the image writer sets it from {@code ResolverOptions.endianness}.
 */
public final class TargetConfig {

    public static Architecture architecture = new Architecture(false);

    private TargetConfig() {
    }
}
