/*
 * Abstract base for a record session, with empty listener types.
 */
package com.quanoria.uv.client.rtsp;

public abstract class RecordSession {

    public static class ListenerAdapter implements IListener { }

    public static interface IListener { }
}
