package com.quanoria.uv.rtsp.support;

import com.quanoria.Argument;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtsp.IPresentation;
import com.quanoria.uv.sdp.Sdp;
import com.quanoria.uv.sdp.SdpTool;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RTSP presentation having an SDP body.
 * 
 */
public final
class
SdpPresentation
implements
    IPresentation
{
    private final String                contentBase;
    private final Sdp.Session    session;
    /**
     * Two parts: [0] is the prefix placed before a media control value, and [1] is the suffix
     * appended after it.
     */
    private final String               sessionControl[];

    /**
     * Creates a presentation from the first session of an SDP body.
     * 
     * @param contentBase
     *                                an RTSP <code>Content-Base</code> header value
     * @param sdp
     *                                an SDP body
     */
    public static
    SdpPresentation
    create(
        final String     contentBase,
        final byte[]     sdp)
    {
        // Only the first session is used. Any further sessions in the body are ignored.
        final Sdp.Session[] sessions = com.quanoria.uv.sdp.support.Codec.read(new ByteArray(sdp));

        return new SdpPresentation(contentBase, sessions[0]);
    }

    private final
    class
    Media
    implements
        IPresentation.IMedia
    {

        private final int        id;
        private final Sdp.Session.Media   media;

		/**
		 * Filled on the first getTrackInfos() call and reused afterwards. getMedia returns a new
		 * Media each time, so the cache lives only as long as that instance.
		 */
		private MediaTrackInfo trackInfos[] = null;

        /**
         * Creates.
         * 
         * @param id
         *                    a presentation media identifier
         * @param media
         *                    a presentation information for corresponding media
         */
        public
        Media(
            final int       id,
            final Sdp.Session.Media  media)
        {
            this.id     = id;
            this.media  = media;
        }

        @Override
		public IPresentation
        getPresentation()
        {
            return SdpPresentation.this;
        }

        /**
         * Returns a presentation URI of the media.
         * 
         * @return
         *                      an absolute presentation URI
         */
        @Override
		public String
        getUri()
        {
            final String           control[] = this.media.attributes.get("control");
            return SdpPresentation.this.getControlUri(control);
        }

        /**
         * Returns the type property.
         * 
         * @return
         *                      the type property
         */
        @Override
		public String
        getType()
        {
            return this.media.type;
        }

        /**
         * Returns the transport property.
         * 
         * @return
         *                      the transport property
         */
        @Override
		public String
        getTransport()
        {
            return this.media.transport;
        }

        /**
         * Returns the address property.
         * 
         * @return
         *                      the address property
         */
        @Override
		public String
        getAddress()
        {
            return this.media.getAddress();
        }

        /**
         * Enumerates the media track. Modifies the internal state upon first invocation.
         * 
         * @return
         *                      the media track information array
         */
        @Override
        public MediaTrackInfo[]
        getTrackInfos()
        {
            if (this.trackInfos == null)
            {
                return this.trackInfos = SdpTool.getMediaTrackInfos(
                             this.id,
                             SdpPresentation.this.session,
                             this.media
                            );
            }

            return this.trackInfos;
        }
    }

    /**
     * Creates.
     * 
     * @param session
     *                                  an SDP representation
     */
    public
    SdpPresentation(
        final Sdp.Session    session)
    {
        this.contentBase   = "";
        this.session       = session;
        // With no Content-Base, "*" marks both control parts, and getUri() returns the empty
        // string.
        this.sessionControl = new String[] { "*", "*" };
    }

    /**
     * Creates.
     * 
     * @param contentBase
     *                                  an RTSP <code>Content-Base</code> header value
     * @param session
     *                                  an SDP representation
     */
    public
    SdpPresentation(
        final String                 contentBase,
        final Sdp.Session    session)
    {
        this.contentBase    = contentBase;
        this.session        = session;
        this.sessionControl = session.getControlAndParameters(session.getControl(contentBase));
    }

    /**
     * Returns the SDP representation.
     * 
     * @return
     *                                  the SDP representation
     */
    public Sdp.Session
    getSession()
    {
        return this.session;
    }

    @Override
    public String
    getUri()
    {
        return this.contentBase;
    }

    @Override
	public String
    getContentType()
    {
        return "application/sdp";
    }

    /**
     * Returns presentation information.
     * 
     * @return
     *                      {@code name}, {@code control} and {@code range} properties (may be null)
     */
    @Override
    public Map<String, String>
    getInfo()
    {
        final Map<String, String>    info = new LinkedHashMap<String, String>();

        info.put(
            "name",
            this.session.name
        );
        // The two control parts are joined with nothing in between.
        info.put(
            "control",
              this.sessionControl[0] +
              this.sessionControl[1]
        );

        // Only the first "range" value is reported. The entry is null when the attribute is
        // absent.
        final String   range[] = this.session.attributes.get("range");

        info.put(
            "range",
            (range == null) ? null : range[0]
        );

        return info;
    }

    /**
     * Returns the media information.
     * 
     * @param id
     *                                    a presentation media identifier
     * @return
     *                                    a corresponding media information
     * @throws IllegalArgumentException
     *                                    if {@code id} is not in the range 0 .. {@link #getNumberOfMedia()} - 1
     */
    @Override
    public IMedia
    getMedia(
        final int   id)
    {
        // id must lie in 0 .. number of media - 1. With no media at all, every id is rejected.
        Argument.assertInRange("id", id, 0, this.session.media.size() - 1);

        return new Media(id, this.session.media.get(id));
    }

    /**
     * Returns the number of media.
     * 
     * @return
     *                                    the number of media
     */
    @Override
    public int
    getNumberOfMedia()
    {
        return this.session.media.size();
    }

    /**
     * Returns the SDP body.
     * 
     * @param media
     *                                    an array of media indexes to use in the resulting SDP
     * @return
     *                                    an SDP body
     */
    @Override
    public String
    toString(
       final int[]   media)
    {
        return this.session.toString(media);
    }

    @Override
	public String
    toString()
    {
    	return this.session.toString();
    }

    private
    String getControlUri(
        final String[]   controls)
    {
        // A media with no "control" attribute is treated as an empty control.
        final String         control  = ((controls != null) && (controls.length != 0)) ? controls[0] : "";

        // A control value starting with "rtsp" is used as is, and "*" stands for the Content-Base.
        if (control.startsWith("rtsp"))
        {
            return control;
        }
        else
        if (control.equalsIgnoreCase("*"))
        {
            return this.contentBase;
        }

        final String   scontrol = this.sessionControl[0];
        // A relative control is joined to the session prefix with exactly one '/'. For example,
        // "a" + "track1" gives "a/track1", and "a/" + "track1" gives "a/track1" too. The suffix is
        // then appended.
        final String         separator = (((scontrol != null) && scontrol.endsWith("/")) || ((control != null) && control.startsWith("/"))) ? "" : "/";

        return scontrol + separator + (((scontrol != null) && scontrol.endsWith("/") && control.startsWith("/")) ? control.substring(1) : control) + this.sessionControl[1];
    }
}
