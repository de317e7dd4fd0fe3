package com.obnerel.zenrilio.gcm;

/**
 * Constants shared by the push services.
 */
public interface PushConstants {
}
