/*
 * Holds the loader's error codes as builder methods on one mutable error object, which is reported
 * through the error handler or thrown as a ProductError. A caller makes a new LoaderError, as
 * LoaderContext does for each report, and calls one method that sets code and args and sometimes
 * the fatal, recoverable and severity flags. getMessages and getPrefix supply the message table
 * and the prefix. The codes fall into groups: general loading from 1, SNI checks from 150, kernel
 * and context-local checks from 200, array and immutable checks from 300, and a plain message at
 * 351.
 */
package com.bravetor.soar.loader;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.io.FileResource;
import com.fenreren.product.error.ProductError;
import com.bravetor.soar.model.Definition;
import com.bravetor.soar.loader.bytecode.BytecodeNames;
import com.bravetor.soar.loader.location.Location;

/**
 * Each with* method sets code and args and returns this, so a later call overwrites both. The
 * recoverable and fatal flags are only changed where a method sets them, so a flag set by one call
 * stays for later calls that leave it alone.
 */
public class LoaderError extends com.bravetor.soar.SoarError implements ErrorBuilder
{

    public LoaderError()
    {
       this(-1, -1);
    }

    /**
     * Starts every error as recoverable and not fatal. The no-argument form passes -1 for both
     * bounds.
     */
    public LoaderError(int lower, int upper)
    {
       this.lower = lower;
       this.upper = upper;
       recoverable = true;
       fatal = false;
    }

    @Override
    public String[] getMessages() { return ErrorMessages.messages; }
    @Override
    protected @Nullable String getPrefix() { return "SOAR-L"; }

    public LoaderError fileNotLoaded(String file) {
      // Codes 1 and 2 take the file as their only argument and leave the flags as they are.
      this.code = 1;
      this.args = new String[] { file };
      return this;
    }

    public LoaderError fileNotWritten(String file) {
      this.code = 2;
      this.args = new String[] { file };
      return this;
    }

    /**
     * Only fatal follows asFatal. Recoverable keeps its current value, so the result can be
     * both fatal and recoverable.
     */
    public ProductError deprecatedFeature(String option, boolean asFatal)
    {
      fatal = asFatal;
      this.code = 3;
      this.args = new String[] { option };
      // Declared to return ProductError, as exclusiveOptions and missingOption are, so a caller
      // can't chain a LoaderError method onto the result without a cast.
      return this;
    }

    public ProductError exclusiveOptions(String option, String otherOption)
    {
      this.code = 4;
      // Both option names are kept, in the order given.
      this.args = new String[] { option, otherOption };
      return this;
    }

    public LoaderError invalidOptionValue(String option, String value)
    {
      // LoaderContext.validateOptions passes the option name "endianness" and its configured
      // value.
      this.code = 6;
      this.args = new String[] { option, value };
      return this;
    }

    public ProductError missingOption(String option)
    {
      this.code = 5;
      this.args = new String[] { option };
      return this;
    }

    /**
     * Args is not assigned here, so the arguments from an earlier call on this builder stay
     * attached to this code.
     */
    public LoaderError assertionsEnabled() {
      this.code = 56;
      recoverable = false;
      fatal = true;
      // Only this method and missingClasspathFile set severity; on a fresh builder, args keeps
      // whatever the constructor chain gave it.
      severity = com.bravetor.soar.SoarError.Severity.HIGH;
      return this;
    }

    public LoaderError missingClasspathFile(String path) {
      this.code = 59;
      recoverable = false;
      fatal = true;
      severity = com.bravetor.soar.SoarError.Severity.HIGH;
      // Fatal and unrecoverable, so a missing classpath element is a hard error even when an
      // earlier call on this builder relaxed the flags.
      this.args = new String[] { path };
      return this;
    }

    /**
     * The value is stored in decimal form. For example, -5 becomes "-5".
     */
    public LoaderError fixedPointOverflow(int bits) {
      this.code = 58;
      this.args = new String[] { String.valueOf(bits) };
      return this;
    }

    /**
     * The opcode must lie within BytecodeNames.names, or the array access throws before code 65 is
     * fully recorded.
     */
    public LoaderError unsupportedInstruction(int opcode, String method) {
      this.code = 65;
      // The opcode indexes BytecodeNames.names directly, so a negative opcode throws as well.
      this.args = new String[] { new String(BytecodeNames.names[opcode]), new String(method)};
      return this;
    }

    public LoaderError duplicateConstant(String name, String selectedFile, String duplicateFile) {
      // The constant's name comes first, then the file whose value was kept, then the duplicate
      // file.
      this.code = 60;
      this.args = new String[] {name, selectedFile,duplicateFile};
      recoverable = false;
      fatal = true;
      return this;
    }

    public LoaderError unremovableAssertion(String method) {
      this.code = 57;
      this.args = new String[] {method};
      return this;
    }

    public LoaderError nonConstantKey(String method) {
      this.code = 62;
      this.args = new String[] {method};
      return this;
    }

    public LoaderError undefinedConstant(char[] key, String method) {
      this.code = 61;
      // Building the String from a null key throws NullPointerException after code 61 is set but
      // before args is replaced.
      this.args = new String[] {new String(key), method};
      return this;
    }

    public LoaderError constantTypeMismatch(String type, Location location, String method) {
      this.code = 63;
      // Produces five arguments, with the location's name, value and source between the type
      // and the method. The location must not be null.
      this.args = new String[] {type, location.name, location.value, location.source, method};
      return this;
    }

    public LoaderError unremovableConstantIf(char[] method) {
      this.code = 64;
      // As in undefinedConstant, a null array throws after code 64 is set but before args changes.
      this.args = new String[] {new String(method)};
      return this;
    }

    public LoaderError withHexValue(String title, int value) {
      // A null title throws NullPointerException from new String after code 100 is already set.
      this.code = 100;
      // Integer.toHexString gives lowercase digits with no padding. For example, 255 becomes
      // "0xff", and -1 becomes "0xffffffff" because negative values are shown as their unsigned
      // 32-bit form.
      this.args = new String[] {new String(title), "0x"+Integer.toHexString(value)};
      return this;
    }

    public LoaderError withCode66(String s1)  {
      this.code = 66;
      this.args = new String[] { s1 };
      return this;
    }

    public LoaderError withCode67(String q1, String q2)  {
      this.code = 67;
      this.args = new String[] {q1, q2};
      return this;
    }

    public LoaderError withCode68(String q1)  {
      this.code = 68;
      this.args = new String[] {q1};
      return this;
    }

    public LoaderError fileParseError(String file)  {
      this.code = 69;
      this.args = new String[] {file};
      return this;
    }

    /**
     * The first argument is the decimal form of line. Fatal is set but recoverable is not
     * touched.
     */
    public LoaderError duplicateNativeDefinition(int line, String file) {
       this.code = 70;
       this.args = new String[] {String.valueOf(line), file};
       this.fatal = true;
       return this;
    }

    public LoaderError invalidSniObjectArgument(String method) {
      // Codes 150 to 154 report SNI method checks, each with the method as its only argument; none
      // of them touches the flags.
      this.code = 150;
      this.args = new String[] {method};
      return this;
    }

    public LoaderError invalidSniArrayArgument(String method) {
      this.code = 151;
      this.args = new String[] {method};
      return this;
    }

    public LoaderError invalidSniReturnType(String method) {
      this.code = 152;
      this.args = new String[] {method};
      return this;
    }

    public LoaderError nonStaticSniMethod(String method) {
      this.code = 153;
      this.args = new String[] {method};
      return this;
    }

    public LoaderError tooManyNativeArguments(String method) {
      this.code = 154;
      this.args = new String[] {method};
      return this;
    }

    // Only codes from 200 to 250 may be set directly.
    public LoaderError withCodeInRange(int errorCode, String method) {
      // Both bounds are inclusive, so 200 and 250 are accepted. Any other value throws the error
      // built from code 41, and this builder is left unchanged.
      if (errorCode >= 200 && errorCode <= 250) {
        // Only here can a caller choose the code; 250, the top of the range, is also the code
        // missingKernelFileName sets.
        this.code = errorCode;
        this.args = new String[] {method};
        return this;
      }
      else
        throw (new ErrorCodes()).internalError(41);
    }

    public LoaderError clinitCycle(String type, String otherType)  {
      // The two types are kept in the order given; the flags are unchanged.
      this.code = 71;
      this.args = new String[] {type, otherType};
      return this;
    }

    public LoaderError duplicateSystemProperty(String key, @Nullable Definition selected, @Nullable Definition duplicate) {
      this.code = 72;
      // A null definition is reported as "user defined" instead of by name.
      String selectedFile = selected == null ? "user defined" : selected.getName();
      String duplicateFile = duplicate == null ? "user defined" : duplicate.getName();
      this.args = new String[] {key, selectedFile , duplicateFile};
      // Fatal and unrecoverable, like duplicateConstant and duplicateKernelFile.
      recoverable = false;
      fatal = true;
      return this;
    }

    public LoaderError withNullableMessage(@Nullable String message) {
      // A null message becomes "unknown error", so args never holds null here.
      if (message == null) message = "unknown error";
      this.code = 73;
      this.args = new String[] { message };
      return this;
    }

    public LoaderError missingKernelFileName() {
      this.code = 250;
      // Sets an empty args array, so unlike missingVersion no earlier arguments survive.
      this.args = new String[0];
      return this;
    }

    public LoaderError missingFeatureDefinition() {
      this.code = 259;
      // Empty args, as in missingKernelFileName.
      this.args = new String[0];
      return this;
    }

    public LoaderError duplicateKernelFile(String file, String loadedFile) {
      this.code = 251;
      this.args = new String[] {file, loadedFile};
      recoverable = false;
      fatal = true;
      return this;
    }

    public LoaderError missingKernelMetadata(String file) {
      this.code = 252;
      this.args = new String[] {file};
      return this;
    }

    public LoaderError invalidKernelFile(String file, String reason) {
      this.code = 253;
      // The file comes first, then the reason text.
      this.args = new String[] {file,reason};
      return this;
    }

    /**
     * Args is not assigned here, so the arguments from an earlier call on this builder stay
     * attached to this code.
     */
    public LoaderError missingVersion() {
      this.code = 254;
      return this;
    }

    public LoaderError missingCertificateFile(String file) {
      this.code = 255;
      // Codes 255 and 256 take the certificate file as their only argument.
      this.args = new String[] { file };
      return this;
    }

    public LoaderError invalidCertificateFile(String file) {
      this.code = 256;
      this.args = new String[] { file };
      return this;
    }

    /**
     * Args is not assigned here, so the arguments from an earlier call on this builder stay
     * attached to this code.
     */
    public LoaderError missingEntryPoint() {
      this.code = 257;
      return this;
    }

    public LoaderError missingCertificateField(String field) {
      this.code = 258;
      // Calling toString throws a NullPointerException when field is null, so this method rejects null
      // early.
      this.args = new String[] { field.toString()};
      return this;
    }

    /**
     * Forces recoverable back to true even after a call that cleared it. Fatal keeps its current
     * value.
     */
    public LoaderError featureNativeMethod(String method) {
         this.code = 260;
         this.args = new String[] {method};
         this.recoverable = true;
         return this;
    }

    public LoaderError reservedTypeAccess(String featureType, String type) {
      // This method and the ones through code 268 set recoverable to true, as featureNativeMethod
      // does, and leave fatal as it was.
      this.code = 261;
      this.args = new String[] { featureType, type };
      this.recoverable = true;
      return this;
    }

    public LoaderError duplicateContextLocalField(String field) {
      this.code = 263;
      this.args = new String[]{field};
      recoverable = true;
      return this;
    }

    public LoaderError contextLocalInitNotStatic(String method) {
         this.code = 264;
         this.args = new String[] {method};
         this.recoverable = true;
         return this;
    }

    public LoaderError contextLocalInitHasParameters(String method) {
         this.code = 265;
         this.args = new String[] {method};
         this.recoverable = true;
         return this;
    }

    public LoaderError contextLocalInitNotReference(String method) {
      this.code = 266;
      this.args = new String[]{method};
      this.recoverable = true;
      return this;
    }

    public LoaderError contextLocalInitNotKernel(String method, String m2) {
      this.code = 267;
      this.args = new String[] {method, m2};
      recoverable = true;
      return this;
    }

    public LoaderError contextLocalFieldNotStaticReference(String field) {
      this.code = 268;
      this.args = new String[] {field};
      this.recoverable = true;
      return this;
    }

    public LoaderError unknownClasspathEntry(String entry, String requester) {
      this.code = 74;
      // The unknown entry comes first, then the requester.
      this.args = new String[] {entry,requester};
      return this;
    }

    public LoaderError arrayTypeMismatch(String array, String type) {
         this.code = 300;
         this.args = new String[] {array, type};
         return this;
    }

    public LoaderError objectTypeMismatch(String object, String type) {
         this.code = 301;
         this.args = new String[] {object, type};
         return this;
    }

    public LoaderError lengthMismatch(String length, int elementCount) {
      this.code = 302;
      // The length stays the caller's text, while the element count is written in decimal: 3
      // becomes "3".
      this.args = new String[] { length, String.valueOf(elementCount) };
      return this;
    }

    public LoaderError invalidArrayType() {
      this.code = 303;
      // No arguments, so the message takes none.
      this.args = new String[0];
      return this;
    }

    public LoaderError duplicateImmutableId(String id, String file) {
      this.code = 304;
      this.args = new String[] { id, file };
      return this;
    }

    public LoaderError unknownMethod(String method) {
      this.code = 75;
      this.args = new String[]{method};
      return this;
    }

    public LoaderError plainMessage(String message, boolean asFatal) {
      this.code = 351;
      this.args = new String[] {message};
      fatal = asFatal;
      // Recoverable is always the opposite of fatal here, whatever the earlier state was.
      recoverable = !fatal;
      return this;
    }

    public LoaderError unsupportedSymbol(String symbol, String file) {
      this.code = 76;
      // The symbol comes first, then the file.
      this.args = new String[] {symbol, file};
      return this;
    }

    public LoaderError invalidResourceAlignment(String resource) {
      this.code = 77;
      this.args = new String[] {resource};
      return this;
    }

    public LoaderError misnamedPropertiesFile(FileResource classpathEntry, String file, String expectedName) {
      this.code = 78;
      // The argument order differs from the parameter order: file comes first, then the
      // absolute file path, then expectedName.
      this.args = new String[] { file, classpathEntry.getFile().getAbsolutePath(), expectedName};
      return this;
    }

    public LoaderError primitiveClassAccess(String type, String method) {
      this.code = 79;
      this.args = new String[] {type, method};
      return this;
    }

}
