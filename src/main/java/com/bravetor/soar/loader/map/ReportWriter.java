package com.bravetor.soar.loader.map;

/** Marker of the writers of the build's report files. */
public interface ReportWriter {
}
