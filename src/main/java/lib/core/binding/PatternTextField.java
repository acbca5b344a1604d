package lib.core.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A TextField whose text must match a pattern. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PatternTextField {
    int viewid();

    boolean persian() default false;

    /** A regular expression a non-empty text must match; empty for any text. */
    String pattern() default "";
}
