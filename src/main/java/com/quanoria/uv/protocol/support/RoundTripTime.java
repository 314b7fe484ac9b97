/*
 * Keeps an integer estimate of round-trip time. The first sample sets smoothed to itself and
 * variance to half of it, and later samples blend in by 1/8 and 1/4.
 */
package com.quanoria.uv.protocol.support;

public class RoundTripTime {

    public long smoothed = -1;
    
    public long variance = 0;
    
    
    public long onRoundTripTime(final long rtt) {
        if (this.smoothed < 0) {
            this.variance = rtt >> 1;
            
            this.smoothed = rtt;
        } else {
            this.variance = (3 * this.variance + Math.abs(this.smoothed - rtt)) >> 2;
 
            this.smoothed = (7 * this.smoothed + rtt) >> 3;
        }
        
        return this.smoothed;
    }
    
    public void reset() {
        this.smoothed = -1;
        this.variance = 0;
    }
    
}
