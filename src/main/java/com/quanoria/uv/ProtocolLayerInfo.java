package com.quanoria.uv;

/**
 * A snapshot of a protocol layer's counters. The transport counts are -1 where the layer has
 * none of its own.
 */
public final class ProtocolLayerInfo {

	public final long readBytes;
	public final long writtenBytes;
	public final long readMessages;
	public final long writtenMessages;
	public final long transportReadBytes;
	public final long transportWrittenBytes;

	public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readMessages, final long writtenMessages) {
		this(readBytes, writtenBytes, readMessages, writtenMessages, -1, -1);
	}

	public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readMessages, final long writtenMessages, final long transportReadBytes, final long transportWrittenBytes) {
		this.readBytes = readBytes;
		this.writtenBytes = writtenBytes;
		this.readMessages = readMessages;
		this.writtenMessages = writtenMessages;
		this.transportReadBytes = transportReadBytes;
		this.transportWrittenBytes = transportWrittenBytes;
	}
}
