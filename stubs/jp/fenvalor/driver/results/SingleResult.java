/*
 * Stand-in for the maker's driver API (not in this repository): the result
 * of a conversion, written into one builder.
 */
package jp.fenvalor.driver.results;

import jp.fenvalor.rsr.RandomBuilder;

public class SingleResult {
    private final RandomBuilder builder;

    public SingleResult(RandomBuilder builder) {
        this.builder = builder;
    }

    public RandomBuilder nextBuilder() {
        return builder;
    }
}
