/*
 * Common data for button widgets; it adds nothing to the base parsers and the default-active flag.
 */
package com.allenix.allenix.components.programguide.commondata;

public class ButtonCommonData extends BaseCommonData {

    public ButtonCommonData() {
        super();
    }
}
