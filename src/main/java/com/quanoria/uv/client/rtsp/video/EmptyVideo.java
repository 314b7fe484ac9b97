/*
 * A video sink that ignores every callback and sample.
 */
package com.quanoria.uv.client.rtsp.video;

public class EmptyVideo extends AbstractVideo
{
}
