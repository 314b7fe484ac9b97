/*
 * Defines the contract for a connection that carries STUN messages. connect registers one
 * IListener for connect, incoming-message and disconnect callbacks, and counters report packets
 * read and written. ListenerAdapter gives no-op callbacks so callers override only what they need.
 */
package com.quanoria.uv.nat.stun;

import com.quanoria.uv.nat.stun.event.Message;
import com.quanoria.uv.protocol.ITransportLayerInfo;

public interface ITransportLayer {

	public interface IListener {

		void onConnect();

		void onMessage(long timestamp, com.quanoria.uv.nat.stun.event.Message message);

		void onDisconnect(String reason);

	}

	public static class ListenerAdapter implements IListener {

		@Override
		public void onConnect() {
		}

		@Override
		public void onMessage(long timestamp, com.quanoria.uv.nat.stun.event.Message message) {
		}

		@Override
		public void onDisconnect(String reason) {
		}

	}

	public ITransportLayerInfo getInfo();

	public long getReadPackets();

	public long getWrittenPackets();

	public void connect(IListener listener);

	public void sendMessage(Message request);

	public void close(String reason);

}
