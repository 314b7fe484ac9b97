/*
 * Holds the sequence parameter set extension fields describing an auxiliary coded plane: its
 * format, bit depth and alpha values; unset fields read as 0.
 */
package com.quanoria.codec.h264.core;

public final class SequenceParameterSetX {
    
    public int        seq_parameter_set_id;             /* ue(v) */
    public int        aux_format_idc;                   /* ue(v) */
    public int        bit_depth_aux_minus8;             /* ue(v) */
    public int        alpha_incr_flag;                  /* u(1)  */
    public int        alpha_opaque_value;               /* u(v)  */
    public int        alpha_transparent_value;          /* u(v)  */
    public int        additional_extension_flag;        /* u(1)  */
}
