/*
 * Answers a decoded STUN message from a remote address with an optional reply.
 */
package com.quanoria.uv.nat;

import com.quanoria.uv.nat.stun.event.Message;

import java.net.SocketAddress;

public interface IStunServer
{
    public Message onMessage(long aTimestamp, SocketAddress remoteAddress, Message aMessage);
}
