/*
 * Models one STUN message as a class, a method, a transaction ID and an attribute array. Fields
 * are final and set only by the constructors. Equality and hashing use the transaction ID alone,
 * which lets a response be matched against its request. createSuccessResponse builds the Binding
 * reply from a request and the sender's socket address.
 */
package com.quanoria.uv.nat.stun.event;

import com.quanoria.uv.nat.stun.core.Attribute;
import com.quanoria.uv.nat.stun.core.TransactionID;
import com.quanoria.uv.nat.stun.core.attribute.Address;

import java.net.SocketAddress;

public final class Message {

	/**
	 * Class values run from 0 to 3, so testing bit 1 accepts SUCCESS_RESPONSE (2) and
	 * ERROR_RESPONSE (3) and rejects REQUEST (0) and INDICATION (1).
	 */
	public static boolean isResponse(Message message) {
		return (message.clazz & SUCCESS_RESPONSE) != 0;
	}

	/**
	 * Returns null when no Address can be made from the socket address. The reply keeps the
	 * request's method and transaction so the peer can pair it. The same plain Address goes under
	 * both mapped types, and Codec XORs only the XOR_MAPPED one when writing.
	 */
	public static Message createSuccessResponse(Message request, SocketAddress socketAddress) {
		Address address = Address.getAddress(socketAddress);
		if (address == null) {
			return null;
		}
		return new Message(SUCCESS_RESPONSE, request.method, request.transaction, new Attribute[] { new Attribute(Attribute.MAPPED_ADDRESS, address), new Attribute(Attribute.XOR_MAPPED_ADDRESS, address), });
	}

	public static final int REQUEST = 0;
	public static final int INDICATION = 1;
	public static final int SUCCESS_RESPONSE = 2;
	public static final int ERROR_RESPONSE = 3;

	private static final Attribute[] EMPTY_ATTRIBUTES = new Attribute[0];

	public final int clazz;
	public final int method;
	public final TransactionID transaction;
	public final Attribute[] attributes;

	public Message(int clazz, int method, TransactionID transaction, Attribute[] attributes) {
		this.clazz = clazz;
		this.method = method;
		this.transaction = transaction;
		// A null array becomes one shared empty array, so readers such as Codec.guessMessageLength
		// can use attributes.length without a null check.
		this.attributes = (attributes == null) ? EMPTY_ATTRIBUTES : attributes;
	}

	public Message(int clazz, int method, TransactionID transactionID) {
		this(clazz, method, transactionID, null);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof Message)) {
			return false;
		}
		Message message = (Message) o;
		// only the transaction id is compared
		return this.transaction.equals(message.transaction);
	}

	@Override
	public int hashCode() {
		return this.transaction.hashCode();
	}

}
