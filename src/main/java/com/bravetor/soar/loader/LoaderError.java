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

    public LoaderError withMessage(String errorMessage) {
      this.code = 1;
      this.args = new String[] { errorMessage };
      return this;
    }

    public LoaderError withDetail(String errorMessage) {
      this.code = 2;
      this.args = new String[] { errorMessage };
      return this;
    }

    /**
     * Only fatal follows topException. Recoverable keeps its current value, so the result can be
     * both fatal and recoverable.
     */
    public ProductError withFlaggedMessage(String errorMessage, boolean topException)
    {
      fatal = topException;
      this.code = 3;
      this.args = new String[] { errorMessage };
      return this;
    }

    public ProductError withTwoMessages(String errorMessage, String errorType)
    {
      this.code = 4;
      this.args = new String[] { errorMessage, errorType };
      return this;
    }

    public LoaderError withPair(String errorMessage, String errorType)
    {
      this.code = 6;
      this.args = new String[] { errorMessage, errorType };
      return this;
    }

    public ProductError withSingle(String errorMessage)
    {
      this.code = 5;
      this.args = new String[] { errorMessage };
      return this;
    }

    /**
     * Args is not assigned here, so the arguments from an earlier call on this builder stay
     * attached to this code.
     */
    public LoaderError withCode56() {
      this.code = 56;
      recoverable = false;
      fatal = true;
      severity = com.bravetor.soar.SoarError.Severity.HIGH;
      return this;
    }

    public LoaderError withCode59(String R) {
      this.code = 59;
      recoverable = false;
      fatal = true;
      severity = com.bravetor.soar.SoarError.Severity.HIGH;
      this.args = new String[] { R };
      return this;
    }

    /**
     * The value is stored in decimal form. For example, -5 becomes "-5".
     */
    public LoaderError withNumber(int value) {
      this.code = 58;
      this.args = new String[] { String.valueOf(value) };
      return this;
    }

    /**
     * The index must lie within BytecodeNames.names, or the array access throws before code 65 is
     * fully recorded.
     */
    public LoaderError withIndexedMessage(int index, String sourceRef4) {
      this.code = 65;
      this.args = new String[] { new String(BytecodeNames.names[index]), new String(sourceRef4)};
      return this;
    }

    public LoaderError withThreeMessages(String q1, String q2, String q3) {
      this.code = 60;
      this.args = new String[] {q1, q2,q3};
      recoverable = false;
      fatal = true;
      return this;
    }

    public LoaderError withDescription(String descr) {
      this.code = 57;
      this.args = new String[] {descr};
      return this;
    }

    public LoaderError withLabel(String l) {
      this.code = 62;
      this.args = new String[] {l};
      return this;
    }

    public LoaderError withCharsAndMessage(char[] chars, String message) {
      this.code = 61;
      this.args = new String[] {new String(chars), message};
      return this;
    }

    public LoaderError withSourceRef(String m1, Location location, String m2) {
      this.code = 63;
      // Produces five arguments, with the location's owner, member and signature between the two
      // messages. The location must not be null.
      this.args = new String[] {m1, location.owner, location.member, location.signature, m2};
      return this;
    }

    public LoaderError withChars(char[] chars) {
      this.code = 64;
      this.args = new String[] {new String(chars)};
      return this;
    }

    public LoaderError withHexValue(String title, int value) {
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

    public LoaderError withCode69(String q1)  {
      this.code = 69;
      this.args = new String[] {q1};
      return this;
    }

    /**
     * The first argument is the decimal form of oindex. Fatal is set but recoverable is not
     * touched.
     */
    public LoaderError withIndexedFlag(int oindex, String index) {
       this.code = 70;
       this.args = new String[] {String.valueOf(oindex), index};
       this.fatal = true;
       return this;
    }

    public LoaderError withCode150(String s1) {
      this.code = 150;
      this.args = new String[] {s1};
      return this;
    }

    public LoaderError withCode151(String s1) {
      this.code = 151;
      this.args = new String[] {s1};
      return this;
    }

    public LoaderError withCode152(String t) {
      this.code = 152;
      this.args = new String[] {t};
      return this;
    }

    public LoaderError withCode153(String t) {
      this.code = 153;
      this.args = new String[] {t};
      return this;
    }

    public LoaderError withCode154(String t) {
      this.code = 154;
      this.args = new String[] {t};
      return this;
    }

    // Only codes from 200 to 250 may be set directly.
    public LoaderError withCodeInRange(int cat, String code) {
      // Both bounds are inclusive, so 200 and 250 are accepted. Any other value throws the error
      // built from code 41, and this builder is left unchanged.
      if (cat >= 200 && cat <= 250) {
        this.code = cat;
        this.args = new String[] {code};
        return this;
      }
      else
        throw (new ErrorCodes()).internalError(41);
    }

    public LoaderError withCode71(String s1, String s2)  {
      this.code = 71;
      this.args = new String[] {s1, s2};
      return this;
    }

    public LoaderError withHandlers(String m, @Nullable Definition h1, @Nullable Definition h2) {
      this.code = 72;
      // A null definition is reported as "user defined" instead of by name.
      String exceptionType = h1 == null ? "user defined" : h1.getName();
      String handleCode = h2 == null ? "user defined" : h2.getName();
      this.args = new String[] {m, exceptionType , handleCode};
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

    public LoaderError withCode250() {
      this.code = 250;
      this.args = new String[0];
      return this;
    }

    public LoaderError withCode259() {
      this.code = 259;
      this.args = new String[0];
      return this;
    }

    public LoaderError withCode251(String m1, String m2) {
      this.code = 251;
      this.args = new String[] {m1, m2};
      recoverable = false;
      fatal = true;
      return this;
    }

    public LoaderError withCode252(String m1) {
      this.code = 252;
      this.args = new String[] {m1};
      return this;
    }

    public LoaderError withCode253(String m1, String m2) {
      this.code = 253;
      this.args = new String[] {m1,m2};
      return this;
    }

    /**
     * Args is not assigned here, so the arguments from an earlier call on this builder stay
     * attached to this code.
     */
    public LoaderError withCode254() {
      this.code = 254;
      return this;
    }

    public LoaderError withCode255(String s) {
      this.code = 255;
      this.args = new String[] { s };
      return this;
    }

    public LoaderError withCode256(String params) {
      this.code = 256;
      this.args = new String[] { params };
      return this;
    }

    /**
     * Args is not assigned here, so the arguments from an earlier call on this builder stay
     * attached to this code.
     */
    public LoaderError withCode257() {
      this.code = 257;
      return this;
    }

    public LoaderError withCode258(String s) {
      this.code = 258;
      // Calling toString throws a NullPointerException when s is null, so this method rejects null
      // early.
      this.args = new String[] { s.toString()};
      return this;
    }

    /**
     * Forces recoverable back to true even after a call that cleared it. Fatal keeps its current
     * value.
     */
    public LoaderError withCode260(String m) {
         this.code = 260;
         this.args = new String[] {m};
         this.recoverable = true;
         return this;
    }

    public LoaderError withCode261(String m1, String m2) {
      this.code = 261;
      this.args = new String[] { m1, m2 };
      this.recoverable = true;
      return this;
    }

    public LoaderError withCode263(String m) {
      this.code = 263;
      this.args = new String[]{m};
      recoverable = true;
      return this;
    }

    public LoaderError withCode264(String m) {
         this.code = 264;
         this.args = new String[] {m};
         this.recoverable = true;
         return this;
    }

    public LoaderError withCode265(String m) {
         this.code = 265;
         this.args = new String[] {m};
         this.recoverable = true;
         return this;
    }

    public LoaderError withCode266(String m) {
      this.code = 266;
      this.args = new String[]{m};
      this.recoverable = true;
      return this;
    }

    public LoaderError withCode267(String m1, String m2) {
      this.code = 267;
      this.args = new String[] {m1, m2};
      recoverable = true;
      return this;
    }

    public LoaderError withCode268(String s1) {
      this.code = 268;
      this.args = new String[] {s1};
      this.recoverable = true;
      return this;
    }

    public LoaderError withCode74(String m1, String m2) {
      this.code = 74;
      this.args = new String[] {m1,m2};
      return this;
    }

    public LoaderError withCode300(String firstName, String lastName) {
         this.code = 300;
         this.args = new String[] {firstName, lastName};
         return this;
    }

    public LoaderError withCode301(String name1, String name2) {
         this.code = 301;
         this.args = new String[] {name1, name2};
         return this;
    }

    public LoaderError withCode302(String name, int line) {
      this.code = 302;
      this.args = new String[] { name, String.valueOf(line) };
      return this;
    }

    public LoaderError withCode303() {
      this.code = 303;
      this.args = new String[0];
      return this;
    }

    public LoaderError withCode304(String name, String ss) {
      this.code = 304;
      this.args = new String[] { name, ss };
      return this;
    }

    public LoaderError withCode75(String n) {
      this.code = 75;
      this.args = new String[]{n};
      return this;
    }

    public LoaderError withToggledMessage(String admin, boolean includeDescription) {
      this.code = 351;
      this.args = new String[] {admin};
      fatal = includeDescription;
      // Recoverable is always the opposite of fatal here, whatever the earlier state was.
      recoverable = !fatal;
      return this;
    }

    public LoaderError withCode76(String name1, String name2) {
      this.code = 76;
      this.args = new String[] {name1, name2};
      return this;
    }

    public LoaderError withCode77(String ss) {
      this.code = 77;
      this.args = new String[] {ss};
      return this;
    }

    public LoaderError withFileLocation(FileResource destinationPath, String sourceRef, String s) {
      this.code = 78;
      // The argument order differs from the parameter order: sourceRef comes first, then the
      // absolute file path, then s.
      this.args = new String[] { sourceRef, destinationPath.getFile().getAbsolutePath(), s};
      return this;
    }

    public LoaderError withCode79(String message, String location) {
      this.code = 79;
      this.args = new String[] {message, location};
      return this;
    }

}
