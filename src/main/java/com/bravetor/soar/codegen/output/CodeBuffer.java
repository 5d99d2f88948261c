/*
 * Gives access to the compiled image bytes and accepts the inline table belonging to that image.
 */
package com.bravetor.soar.codegen.output;

import SOAR2R.lang.annotation.Nullable;

/**
 * The compiled image.
 */
public interface CodeBuffer {
    /** @return the image file bytes, null until a compile succeeded */
    @Nullable
    byte[] toByteArray();

    void setInlineTable(ExceptionTable table);
}
