/*
 * Decides when a message should be resent. It keeps the time of the last send or answer, a timeout
 * that grows by the backoff factor on each resend, and a retry limit. Round-trip samples feed a
 * RoundTripTime estimator whose values set a new timeout, and an acknowledgement restores the
 * initial one.
 */
package com.quanoria.uv.protocol.support;

public class RetransmissionManager {

    private final long irto;
    
    private final RoundTripTime rtt = new RoundTripTime();
    
    private final double backoff;
    
    private int maxRc = 8;

    private long rto;

    private int rc = -1;
    
    private long lastMessageTimestamp = -1;
    
    
    public RetransmissionManager(final long rto) {
        this(rto, 2.0d);
    }
    
    public RetransmissionManager(final long rto, final double backoff) {
        this(rto, backoff, 8);
    }
    
    public RetransmissionManager(final long rto, final double backoff, final int maxRc) {
        this.irto    = rto;
        this.rto     = rto;
        this.backoff = backoff;
        this.maxRc   = maxRc;
    }
    
    public boolean isRetransmissionTimeoutExpired(final long timestamp) {
        // Nothing has been sent or answered yet, so the first message goes out at once.
        if (this.lastMessageTimestamp == -1)
            return true;
        
        return timestamp - this.lastMessageTimestamp - this.rto > 0;
    }
    
    public void onAcknowledgement(final long timestamp) {
        this.rto  = this.irto;
        this.rc   = -1;
        this.lastMessageTimestamp = timestamp;
    }
    
    /**
     * @param timestamp retransmission timestamp
     * @return <code>true</code> if a retransmission is required, <code>false</code> - otherwise
     */
    public boolean onRetransmission(final long timestamp) {
        this.lastMessageTimestamp = timestamp;
        // rc starts at -1, so the first send only records the time. With rto 100, backoff 2 and
        // maxRc 8, eight calls return true with timeouts 100 through 12800, and the ninth returns
        // false.
        if (++this.rc > 0) {
            // exponential backoff
            this.rto = (long)(this.backoff * this.rto);
        }
        
        return this.rc < this.maxRc;
    }
    
    public long onRoundTripTime(final long timestamp, final long rtt) {
        this.lastMessageTimestamp = timestamp;
        
        this.rtt.onRoundTripTime(rtt);

        return this.rto = this.calculateRetransmissionTimeout(
            this.rtt.smoothed,
            this.rtt.variance
        );
    }
    
    /**
     * Only the timeout and the estimator are restored; rc and the last timestamp keep their
     * values.
     */
    public void reset() {
        this.rto = this.irto;
        this.rtt.reset();
    }
    
    /**
     * Computes the retransmission timeout (RFC 6298, section 2).
     * 
     * @param srtt smoothed round-trip time
     * @param rttvar round-trip time variation
     * @return retransmission timeout
     */
    protected long calculateRetransmissionTimeout(final long srtt, final long rttvar /* K = 4 */) {
        final long G = 1000000000;
        
        // The variance term is floored at G, so srtt 100 and rttvar 10 give 1000000100.
        return srtt + Math.max(G, 4 * rttvar);
    }

}
