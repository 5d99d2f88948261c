package com.bravetor.soar.model.synthetic;

/**
 * An instruction of a method the compiler makes itself.
 */
public class SyntheticInstruction {
}
