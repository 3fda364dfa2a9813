package org.chromium.content.browser.test.util;

/**
 * An interface specifying a predicate that will eventually evaluate to true or false.
 * Used as input to {@link CriteriaHelper}.
 */
public interface Criteria {

    /**
     * Whether the criteria has been met.
     */
    boolean isSatisfied();
}
