package com.bravetor.soar.rt;

/** Marker class: never reported as a type reserved to the Kernel. */
public class SharedMarker extends KernelObject {
}
