/*
 * Plain mutable record with only public fields and no behavior: the raw message data, its time
 * reference, a target layer number and a bar duration.
 */
package com.allenix.allenix.components.messages;

import java.math.BigDecimal;

public class QueuedMessage {
    public String messageDataString;
    public BigDecimal timeReference;
    public int targetLayer;
    public double barDuration;
}
