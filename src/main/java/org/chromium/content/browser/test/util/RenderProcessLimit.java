package org.chromium.content.browser.test.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limits the number of renderer processes that can be used for the test.
 *
 * This annotation should be used in tests where the overhead of per-site
 * renderer processes is not needed and is wasteful in terms of resources
 * and test execution time.
 *
 * The current default limit is 3 processes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RenderProcessLimit {
    /**
     * Runtime retention lets the limit be read reflectively; an annotation without an explicit
     * value means 3 processes.
     */
    int value() default 3;
}
