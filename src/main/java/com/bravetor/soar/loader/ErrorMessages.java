/*
 * Holds the text of each loader error and warning in a table indexed by its numeric code, filled
 * once by a static initializer when the class is first loaded. Each template marks its arguments
 * with a backslash and a digit, such as \0 or \1, and one template may use several, up to \4 for
 * code 63. Codes are grouped by area: options and files from 0, loading and linking from 56,
 * native method checks from 150, method size limits from 200, Kernel and feature files from 250,
 * and array and object descriptions from 300.
 */
package com.bravetor.soar.loader;

/* Message templates indexed by error code. */
public class ErrorMessages implements ErrorBuilder {
	/**
	 * Sized for codes 0 to 499; any slot not assigned below stays null, and a code of 500 or more,
	 * or a negative one, throws ArrayIndexOutOfBoundsException on access.
	 */
	public static String[] messages = new String[500];
	static {
		// Code 0 reports an internal error; its single argument is shown in the trailing
		// parentheses.
		messages[0]="Internal SOAR error. Please contact Examplesoft support. (\\0)";
		messages[1]="The file [\\0] could not be loaded.";
		messages[2]="The file [\\0] could not be wrote.";
		messages[3]="Deprecated feature. Use option '\\0' instead.";
		messages[4]="Options '\\0' and '\\1' are exclusive.";
		// The order of assignment is free because each statement writes its own index, so code 6
		// can be set before code 5 here.
		messages[6]="Invalid value '\\1' for option '\\0'.";
		messages[5]="Missing option '\\0'.";
		messages[60]="Duplicate constant '\\0' defined by file [\\2]. (the selected one is defined by file [\\1])";
		messages[61]="Constant '\\0' is undefined (required by method '\\1').";
		messages[62]="Constant declaration in method '\\0' requires a constant key (Expected an inlined String literal or a String literal constant).";
		// Code 63 takes five arguments: the expected type first, then the constant name, its
		// value, its defining file and the requiring method.
		messages[63]="Constant '\\1' cannot be loaded as type '\\0'. (Constant is required by method '\\4', but it is defined in file '\\3' with value '\\2').";
		messages[69]="Error when parsing file [\\0].";
		messages[70]="Duplicate native definition (already defined at line \\0 of file [\\1]).";
		messages[71]="Explicit clinit dependency cycle between type '\\0' and type '\\1'.";
		messages[72]="Duplicate system property '\\0' defined by file [\\2]. (the selected one is defined by file [\\1])";
		messages[73]="License check failed [\\0].";
		messages[74]="Unknown classpath entry '\\0' (\\1).";
		messages[75]="Unknown method '\\0'.";
		messages[76]="Unsupported Java symbol '\\0' in file [\\1]. A character cannot be stored on an unsigned byte.";
		messages[77]="Invalid resource alignment for resource '\\0'. Expected a power of 2 integer.";
		messages[78]="System properties file [\\0] in classpath entry [\\1] must be renamed to [\\2].";
		messages[79]="Unsupported access to the Class instance of a primitive type (found '\\0.class' in method '\\1')";
		// Codes 150 to 154 reject native method signatures, and each one names the offending
		// method as \0.
		messages[150]="Invalid SNI method '\\0' (the argument cannot be an object reference).";
		messages[151]="Invalid SNI method '\\0' (the array argument must only be a base type array).";
		messages[152]="Invalid SNI method '\\0' (the return type must be a base type).";
		messages[153]="Invalid SNI method '\\0' (the method must be static).";
		messages[154]="Maximum number of arguments reached in native method '\\0'.";
		messages[65]="Unsupported bytecode instruction '\\0' in method '\\1'.";
		messages[250]="No specified Kernel filename.";
		messages[251]="Duplicate .kf file (found [\\0], previously loaded is [\\1]).";
		messages[252]="Invalid Kernel file [\\0]: no metadata section.";
		messages[253]="Invalid Kernel file [\\0]: \\1.";
		messages[254]="Missing version.";
		messages[255]="Missing expected certificate file [\\0].";
		messages[256]="Invalid certificate file [\\0]: not an X509 certificate.";
		messages[257]="Missing entry point class.";
		messages[258]="Missing certificate field '\\0'.";
		messages[259]="No Feature definition file found.";
		messages[260]="Feature type cannot declare a native method ('\\0').";
		messages[261]="Feature Type '\\0' cannot access type '\\1' (reserved to Kernel).";
		// Codes 263 to 268 check context local storage declarations; 268 is assigned ahead of 264,
		// which has no effect on lookup.
		messages[263]="Duplicate context local storage definition for static field '\\0'.";
		messages[268]="Context local storage field '\\0' is not a static reference.";
		messages[264]="Context local storage init method '\\0' must be static.";
		messages[265]="Context local storage init method '\\0' must not declare parameters.";
		messages[266]="Context local storage init method '\\0' must return a reference.";
		messages[267]="Context local storage init method '\\0' must be owned by the Kernel.";
		messages[300]="Array \\0 cannot be of type \\1.";
		messages[301]="Object \\0 cannot be of type \\1.";
		messages[302]="Length attribute value (\\0) does not match the number of elements (\\1).";
		messages[303]="Invalid array type.";
		messages[304]="Duplicate immutable id '\\0' (previously loaded in [\\1]).";
		messages[56]="Java assertions are enabled which will affect code size, performance, and may cause unexpected side effects.";
		messages[200]="Maximum number of blocks reached in method '\\0'.";
		messages[201]="Maximum code size reached in method '\\0'.";
		messages[58]="Fixed Point arithmetic conversion overflow on \\0 bits.";
        messages[57]="Assertion code cannot be removed in method '\\0'. (Unsupported Java compiler).";
        messages[56]="Java assertions are enabled which will affect code size, performance, and may cause unexpected side effects.";
        messages[59]="Classpath file [\\0] does not exist.";
        messages[64]="Constant if statement cannot be removed in method \\0. (Too complex structure).";
        // Code 351 is just its first argument, so the caller supplies the whole message text.
        messages[351]="\\0";
    }

}
