/*
 * Common data for single-image widgets; it adds nothing to the base parsers and the default-active
 * flag.
 */
package com.allenix.allenix.components.programguide.commondata;

public class SingleImageCommonData extends BaseCommonData {

    public SingleImageCommonData() {
        super();
    }
}
