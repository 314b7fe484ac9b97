package com.quanoria.uv.rtp.session;

/**
 * UDP/unicast/sender session.
 */
public class UnicastSenderUdpSession
{
}
