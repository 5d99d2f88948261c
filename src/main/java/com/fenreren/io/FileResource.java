/*
 * Exposes the file system file behind an object.
 */
package com.fenreren.io;

import java.io.File;

/**
 * Something backed by a file of the file system.
 */
public interface FileResource {

    File getFile();
}
