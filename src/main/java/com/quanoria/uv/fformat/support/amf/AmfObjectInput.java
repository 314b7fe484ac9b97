package com.quanoria.uv.fformat.support.amf;

import com.quanoria.uv.fformat.support.amf2.Converter;
import com.quanoria.uv.fformat.support.amf2.ReferenceTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * What an externalizable object reads its data from: the bytes come straight from the AMF3 input,
 * with no Java serialization framing; objects are read as AMF3 values with the same reference tables.
 */
final class AmfObjectInput extends DataInputStream implements ObjectInput {

	private final ReferenceTable refs;
	private final Converter converter;

	AmfObjectInput(final InputStream in, final ReferenceTable refs, final Converter converter) {
		super(in);
		this.refs = refs;
		this.converter = converter;
	}

	public Object readObject() throws IOException {
		return AmfDataInputDecoder.read(this, refs, converter);
	}

}
