package SOAR2R.annotation.meta;

import static java.lang.annotation.ElementType.*;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Keeps the annotated member although no code calls it (reflection, XML binding). */
@Retention(RetentionPolicy.CLASS)
@Target({ METHOD, FIELD, TYPE, CONSTRUCTOR })
public @interface Keep {
}
