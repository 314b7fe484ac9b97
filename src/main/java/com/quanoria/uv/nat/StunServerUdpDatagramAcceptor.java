/*
 * Wraps a UDP acceptor so that each started port answers incoming STUN requests through a
 * pluggable IStunServer while leaving responses unhandled. start attaches one ProtocolProcessor
 * per listening address; the processor decodes each datagram, passes non-response messages to the
 * current server and sends any non-null reply back to the sender. The main method is a local
 * demonstration that runs this server and a StunClientUdpDatagramAcceptor behind a simulated NAT
 * against it.
 */
package com.quanoria.uv.nat;

import com.quanoria.util.Executors;
import com.quanoria.uv.nat.stun.event.Message;
import com.quanoria.uv.nat.stun.support.Codec;
import com.quanoria.uv.net.IUdpDatagramAcceptor;
import com.quanoria.uv.net.NetworkAddressTranslationFactory;
import com.quanoria.uv.net.NetworkUtils;
import com.quanoria.uv.net.udp.DelegateUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;
import com.quanoria.uv.net.udp.protocol.StunProtocolProcessor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Adapts UDP datagram acceptor to support STUN server functionality.
 *
 */
public final class StunServerUdpDatagramAcceptor extends DelegateUdpDatagramAcceptor implements IUdpDatagramAcceptor
{
    public static void main(String[] args) throws Exception
    {
        final int stunServerPort = 8888;
        final StunServerUdpDatagramAcceptor stunServer = new StunServerUdpDatagramAcceptor( new UdpDatagramAcceptor( "test" ) );
        stunServer.setServer( new StunServer() );
        // Listens on all local interfaces at the given port; the null headers map is passed
        // through unchanged.
        stunServer.start(new InetSocketAddress( stunServerPort ), Executors.newInvocationThreadExecutor(), null);
        System.out.println("STUN server is started at 8888");
        
        Thread.sleep(1000);
        final StunClientUdpDatagramAcceptor stun = new StunClientUdpDatagramAcceptor( 
                        NetworkAddressTranslationFactory.createNatUdpDatagramAcceptor( 
                              new UdpDatagramAcceptor("test"), "port-restricted-cone", 1000000000L ) );
        
        // Only the local server is listed as a public server, so discovery depends on it alone.
        stun.setPublicServers( NetworkUtils.createInetSocketAddresses( "localhost:"+ stunServerPort, 3478 ) );
        stun.setListener( new StunClientUdpDatagramAcceptor.IListener(){

            @Override
            public void onDiscoveredPublicAddress( InetSocketAddress localAddress, InetSocketAddress publicAddress )
            {
                System.out.println("onDiscoveredPublicAddress: localAddress="+ localAddress +", publicAddress="+ publicAddress );
            }

            @Override
            public void onInvalidServer( InetSocketAddress publicServerAddress )
            {
                System.out.println("onInvalidServer: address="+ publicServerAddress );
            }} );
        
        final int stunClientPort = 23120;
        // One port is started; start already gives it a first retransmission check with the start
        // time.
        final boolean started = stun.start( stunClientPort, 1, Executors.newInvocationThreadExecutor(), null );
        if( started )
        {
            System.out.println("STUN client is started "+ stunClientPort );
        }
        
        // The client sends binding requests only from onTime, so this loop, ticking about every
        // 100 ms, keeps discovery and retries going; it never exits.
        while( true )
        {
            Thread.sleep( 100 );
            final long timestamp = System.nanoTime();
            stun.onTime( timestamp );
        }
    }
    
    /**
     * Answers every non-response message with a success response built from it and the sender's
     * address.
     */
    public static class StunServer implements IStunServer
    {
        @Override
        public Message onMessage( long aTimestamp, SocketAddress aRemoteAddress, Message aMessage )
        {
            return Message.createSuccessResponse(aMessage, aRemoteAddress);
        }
    }
    
    /**
     * Protocol processor of STUN messages to handle public address discovery
     * requests.
     */
    private final class ProtocolProcessor extends StunProtocolProcessor
    {
        public ProtocolProcessor() { }

        @Override
        public boolean process(final long timestamp, final DatagramPacket dataHost, final Object relayedTo)
        {
            try
            {
                final Message message = Codec.readMessage(dataHost);

                // Responses are never answered by this server, so they are left unhandled.
                if (Message.isResponse(message)) return false;

                final IStunServer stun = StunServerUdpDatagramAcceptor.this.server;
                // With no server set, requests are swallowed and reported as handled.
                if (stun == null) return true;

                final SocketAddress socketAddress = dataHost.getSocketAddress();
                final Message response = stun.onMessage(timestamp, socketAddress, message);

                if (response != null)
                {
                    // The send result is ignored; failures are only printed by sendMessage.
                    this.sendMessage(socketAddress, response);
                    return true;
                }

                return false;
            }
            catch (final Exception exc)
            {
                // A datagram that fails to decode, or a server that throws, counts as unhandled.
                return false;
            }
        }

        /**
         * Returns the bytes written, or -1 after printing the exception.
         */
        private int sendMessage(final SocketAddress remoteAddress, final Message message)
        {
            final byte[] buf = new byte[Codec.guessMessageLength(message)];
            try
            {
                final int length = Codec.writeMessage(buf, 0, message);
                this.send(new DatagramPacket(buf, 0, length, remoteAddress));

                return length;
            }
            catch (final Exception exc)
            {
                exc.printStackTrace();
                
                return -1;
            }
        }
    }

    private final Map<InetSocketAddress, ProtocolProcessor> processors = new ConcurrentHashMap<InetSocketAddress, ProtocolProcessor>();
    /**
     * Volatile so that a server set on one thread is seen by processors running on dispatcher
     * threads.
     */
    private volatile IStunServer server = null;

    /**
     * Top-level constructor.
     *
     * @param acceptor delegated UDP acceptor
     */
    public StunServerUdpDatagramAcceptor(final IUdpDatagramAcceptor acceptor)
    {
        super(acceptor);
    }

    /**
     * Allows to set local STUN server.
     *
     * @param server STUN server
     */
    public void setServer(final IStunServer server)
    {
        this.server = server;
    }

    @Override
    public IServer start(final InetSocketAddress address, final ExecutorService dispatcher, final Map<String, Object> headers) throws UnknownHostException, IOException
    {
        final IServer server = super.start(address, dispatcher, headers);

        // Repeated starts of the same address attach no second processor.
        if (!this.processors.containsKey(address))
        {
            final ProtocolProcessor processor = new ProtocolProcessor();
            this.processors.put(address, processor);

            server.attachProtocol(processor, true);
        }

        return server;
    }

    @Override
    public void stop(final InetSocketAddress address)
    {
        // The processor is removed and detached before the delegate stops the port.
        detachProtocol(address, this.processors.remove(address));
        super.stop(address);
    }
}
