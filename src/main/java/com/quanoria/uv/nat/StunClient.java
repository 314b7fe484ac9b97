/*
 * Discovers this host's public address by sending STUN binding requests through a pluggable
 * transport and reading mapped-address attributes from the matching responses. start connects the
 * transport, whose callbacks flow into the inner listener. The caller must then call onTime
 * repeatedly: it sends a binding request whenever the retransmission timer is due and reports
 * onNoResponse when the manager refuses another retry. Each sent request stays in pendingRequests
 * until its response removes it, and the public address is reported only when it changes.
 */
package com.quanoria.uv.nat;

import com.quanoria.uv.nat.stun.ITransportLayer;
import com.quanoria.uv.nat.stun.core.Attribute;
import com.quanoria.uv.nat.stun.core.Stun;
import com.quanoria.uv.nat.stun.core.attribute.Address;
import com.quanoria.uv.nat.stun.event.Message;
import com.quanoria.uv.nat.stun.support.PendingRequests;
import com.quanoria.uv.nat.stun.support.Request;
import com.quanoria.uv.protocol.support.RetransmissionManager;

public final class StunClient
{
    /**
     * Receives discovery results; onPublicAddress fires only when a new address differs from the
     * previous one.
     */
    public static interface IListener
    {
        public void onPublicAddress(Address address);
        public void onNoResponse();
    }

    public static class ListenerAdapter implements IListener
    {
        public void onPublicAddress(Address address) { /*No Operation*/}
        public void onNoResponse() { /*No Operation*/}
    }

    private final PendingRequests pendingRequests = new PendingRequests();
    /**
     * Schedules binding requests: onTime asks it whether a resend is due, and matched responses
     * feed it acknowledgements and round-trip times.
     */
    private final RetransmissionManager retransmission = new RetransmissionManager(500000000L, 2.0, 3);
    private Address address = null;
    private IListener listener = EMPTY_LISTENER;
    private ITransportLayer transportLayer = null;

    public Address getPublicAddress() { return this.address; }
    public ITransportLayer getTransportLayer() { return this.transportLayer; }
   
    /**
     * A null listener is replaced by the shared no-op adapter, so callbacks never need a null
     * check.
     */
    public void setListener(final IListener newListener) { this.listener = newListener == null ? EMPTY_LISTENER : newListener; }

    public void start(final ITransportLayer newTransportLayer)
    {
        // A second start is ignored; a new transport is accepted only after stop has cleared the
        // current one.
        if (this.transportLayer != null) return;

        this.transportLayer = newTransportLayer;
        this.transportLayer.connect(new TransportLayerListener());
    }

    public void onTime(final long timestamp)
    {
        if (this.transportLayer == null) return;

        if (this.retransmission.isRetransmissionTimeoutExpired(timestamp))
        {
            // binding request
            sendMessage(0, 1);
            if (!this.retransmission.onRetransmission(timestamp)) this.listener.onNoResponse();
        }
    }

    public void stop(final String reason)
    {
        if (this.transportLayer == null) return;

        this.transportLayer.close(reason);
        // Clearing the field makes onTime a no-op and lets start be called again.
        this.transportLayer = null;
    }

    /**
     * Only drops outstanding requests; the last public address and the retransmission state are
     * kept.
     */
    private void reset()
    {
        this.pendingRequests.clear();
    }

    private void sendMessage(final int clazz, final int method) { sendMessage(clazz, method, null); }

    private void sendMessage(final int clazz, final int method, final Attribute[] attributes)
    {
        final Message message = new Message(clazz, method, Stun.generateTransactionID(), attributes);
        transportLayer.sendMessage(message);

        // only requests await a response
        if (clazz == 0) this.pendingRequests.add(message);
    }

    private static final IListener EMPTY_LISTENER = new ListenerAdapter();

    private final class TransportLayerListener implements ITransportLayer.IListener
    {
        public TransportLayerListener() { }

        public void onConnect()
        {
            StunClient.this.reset();
        }

        public void onMessage(final long timestamp, final Message message)
        {
            if (!Message.isResponse(message)) return;

            // Removing the matched request means a duplicate or unsolicited response finds nothing
            // and is ignored.
            final Request request = StunClient.this.pendingRequests.remove(message);
            if (request == null) return;

            StunClient.this.retransmission.onAcknowledgement(timestamp);
            // Round-trip time is now minus the request's send time, e.g. sent at 1000 and answered
            // at 1400 gives 400 in the same units.
            StunClient.this.retransmission.onRoundTripTime(timestamp, timestamp - request.timestamp);

            Address addr = null;
            // When several mapped-address attributes hold an Address, the last one in the message
            // wins.
            for (final Attribute attribute : message.attributes)
                switch (attribute.type)
                {
                    case 1: // MAPPED-ADDRESS
                    case 32: // XOR-MAPPED-ADDRESS
                        if (attribute.value instanceof Address) addr = (Address)attribute.value;
                        break;
                }

            // The assignment happens inside the call, so the field already holds the new address
            // when the listener runs; an unchanged address is not reported again.
            if ((addr != null) && !addr.equals(StunClient.this.address))
                StunClient.this.listener.onPublicAddress(StunClient.this.address = addr);
        }

        public void onDisconnect(final String reason)
        {
            StunClient.this.reset();
        }
    }
}
