package com.bravetor.soar.rt;

/** Root of the types reserved to the Kernel: a Feature may not use its kinds. */
public class KernelObject {
}
