package com.A.A.A;

/** Marker of the writers of the build's report files. */
public interface A {
}
