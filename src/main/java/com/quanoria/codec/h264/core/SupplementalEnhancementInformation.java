/*
 * Nests an empty Message type inside a holder for supplemental enhancement information.
 */
package com.quanoria.codec.h264.core;

public final class SupplementalEnhancementInformation {

    public static final class Message {
    }
}
