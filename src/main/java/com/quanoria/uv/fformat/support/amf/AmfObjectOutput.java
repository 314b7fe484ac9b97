package com.quanoria.uv.fformat.support.amf;

import com.quanoria.uv.fformat.support.amf2.Converter;
import com.quanoria.uv.fformat.support.amf2.ReferenceTable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * What an externalizable object writes its data to: the bytes go straight onto the AMF3 output,
 * with no Java serialization framing; objects are written as AMF3 values with the same reference tables.
 */
final class AmfObjectOutput extends DataOutputStream implements ObjectOutput {

	private final ReferenceTable refs;
	private final Converter converter;

	AmfObjectOutput(final OutputStream out, final ReferenceTable refs, final Converter converter) {
		super(out);
		this.refs = refs;
		this.converter = converter;
	}

	public void writeObject(final Object obj) throws IOException {
		AmfEncoder.writeValue(this, obj, true, refs, converter);
	}

}
