package com.quanoria.uv.protocol;

/**
 * Transport layer information.
 *
 */
public interface ITransportLayerInfo
{

    /**
     * Protocol bytes and transport bytes are counted separately, per direction.
     */
    interface IListener
    {

        /**
         * Called on protocol stack data exchange.
         *
         * @param write {@code true} if data has been sent or {@code false} if data has been received
         *
         * @param bytes the number of bytes
         */
        void onProtocolBytes(final boolean write, final long bytes);

        /**
         * Called on transport layer (i.e. socket) data exchange.
         *
         * @param write {@code true} if data has been sent or {@code false} if data has been received
         *
         * @param bytes the number of bytes
         */
        void onTransportBytes(final boolean write, final long bytes);

    }

    void setListener(final IListener listener);

    /**
     * The write flag selects the direction, matching the flag in the listener callbacks.
     */
    void setNotificationThreshold(final boolean write, final long bytes);

    long getProtocolReadBytes();

    long getProtocolWrittenBytes();

    long getTransportReadBytes();

    long getTransportWrittenBytes();

}
