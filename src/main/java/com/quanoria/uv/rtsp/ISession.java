package com.quanoria.uv.rtsp;

import com.quanoria.uv.rtsp.core.StatusCode;

import java.util.Map;

/**
 * An RTSP session on a presentation, created by RtspConnection.createSession.
 */
public interface ISession {

    IPresentation getPresentation();

    State getState();

    /**
     * @return the session id given by the server, or null before the first SETUP response.
     */
    String getSession();

    RtspConnection.ResponseFuture<Map<String, String>> getParameter(String parameter) throws IllegalStateException;

    RtspConnection.ResponseFuture<StatusCode> setParameter(String parameter, String value) throws IllegalStateException;

    RtspConnection.ResponseFuture<StatusCode> setup(String mediaUri, String transport) throws IllegalStateException;

    RtspConnection.ResponseFuture<StatusCode> play(String range, Object... scale) throws IllegalStateException;

    RtspConnection.ResponseFuture<StatusCode> record() throws IllegalStateException;

    RtspConnection.ResponseFuture<StatusCode> pause() throws IllegalStateException;

    RtspConnection.ResponseFuture<StatusCode> teardown() throws IllegalStateException;
}
