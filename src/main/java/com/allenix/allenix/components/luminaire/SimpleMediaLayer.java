/*
 * Base for the media layers, holding only a mutable closeable flag that stays false until
 * setCloseable is called.
 */
package com.allenix.allenix.components.luminaire;

public class SimpleMediaLayer {

    private boolean mCloseable;

    public boolean isCloseable() {
        return mCloseable;
    }

    public void setCloseable(boolean closeable) {
        mCloseable = closeable;
    }
}
