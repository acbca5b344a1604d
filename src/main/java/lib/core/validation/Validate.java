package lib.core.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Checks a bound field when a form reads its views; errors name the field by labelId. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Validate {
    int labelId();

    boolean required() default false;

    /** The least length of a non-empty text. */
    int minlen() default 0;
}
