package com.quanoria.uv.client.rtsp.support;

import com.quanoria.uv.client.rtsp.IPresentation;

/**
 * Gives access to the underlying com.quanoria.uv.rtsp presentation. Implementations may return null
 * when there is none.
 */
public interface IPresentationX extends IPresentation
{
	public com.quanoria.uv.rtsp.IPresentation getPresentation();
}
