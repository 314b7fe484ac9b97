/*
 * Declares callbacks through which RTCP content is delivered: a source identifier with its type,
 * plus application-defined, goodbye, receiver report, sender report and source description
 * messages, each to its own method.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.event.SenderReport;
import com.quanoria.uv.rtp.event.SourceDescriptionItems;

/**
 * RTP/RTCP packet processor.
 */
public interface IRtcpPacketProcessor {
	void onSsrc(long ssrc, int type);

	void onApp(App app);

	void onBye(Bye bye);

	void onReceiverReport(ReceiverReport rr);

	void onSenderReport(SenderReport sr);

	void onSourceDescriptionItems(SourceDescriptionItems sdes);
}
