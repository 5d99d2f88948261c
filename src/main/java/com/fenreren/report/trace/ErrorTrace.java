package com.fenreren.report.trace;

import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.ErrorMessage;
import com.fenreren.product.error.LocatedError;

/**
 * Allows maintaining informations from compilation steps to generate
 * a complete trace.
 */
public class ErrorTrace extends ErrorMessage implements ErrorVisitor {

  public LocatedError parent;
  private boolean fatal;

  /**
   * Constructor
   *
   * @param type trace kind (0 simple, 1 wrapping, 2 pair, 3 from cause)
   */
  private ErrorTrace(int type) {
    super();
    super.type = type;
  }

  /**
   * Constructor to be used when the trace has a parent
   *
   * @param type trace kind (0 simple, 1 wrapping, 2 pair, 3 from cause)
   * @param parent the parent of the error.
   */
  private ErrorTrace(int type, LocatedError parent) {
    this(type);
    this.parent = parent;
  }

  /**
   * Returns the line number of the parent.
   * Returns -1 if there is no parent.
   */
  @Override
  public int getLine() {
    // Position comes only from the parent; traces without one report -1 for both line and column.
    return parent != null ? parent.line : -1;
  }

  /**
   * Returns the column number of the parent.
   * Returns -1 if there is no parent.
   */
  @Override
  public int getColumn() {
    return parent != null ? parent.column : -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getLabels() {
    // Every trace returns the same shared labels array.
    return TraceConstants.LABELS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSpecial() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFatal() {
    return fatal;
  }

  /**
   * Passes this trace to the handler, together with its parent if there is one.
   */
  public void accept(ErrorHandler visitor) {
    if (parent != null) {
      // Kinds 1 and 3 always reach this branch when given a non-null parent, while simple and pair
      // traces never have one and go to visitSimple.
      visitor.visitWithParent(parent, this);
    } else {
      visitor.visitSimple(this);
    }
  }

  /**
   * Simple message as a result of some processing. It's the case when no parent exists.
   */
  public static ErrorTrace createSimple(String message) {
    // Fatal is never set for simple or pair traces, so they always report non-fatal.
    ErrorTrace err = new ErrorTrace(0);
    err.messages = new String[] {message};
    return err;
  }

  /**
   * Message wrapping a previous considered error
   */
  public static ErrorTrace createWrapping(LocatedError parent, String errMessage, boolean isFatal) {
    ErrorTrace err = new ErrorTrace(1, parent);
    err.messages = new String[] {errMessage};
    err.fatal = isFatal;
    return err;
  }

  /**
   * Message made of two parts, the second one printed just after the first one.
   */
  public static ErrorTrace createPair(String first, String second) {
    ErrorTrace err = new ErrorTrace(2);
    err.messages = new String[] {first, second};
    return err;
  }

  /**
   * Message with a parent when the parent brings information to be printed
   */
  public static ErrorTrace createFromCause(LocatedError parent, String errMessage, boolean isFatal) {
    ErrorTrace err = new ErrorTrace(3, parent);
    // Requires a non-null parent, since its message is read here; the parent's message comes
    // first, then the new one.
    err.messages = new String[] {parent.message, errMessage};
    err.fatal = isFatal;
    return err;
  }
}
