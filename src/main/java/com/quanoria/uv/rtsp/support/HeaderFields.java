/*
 * Finds the public static HeaderField constants by reflection once, groups them by the first
 * letter of their header name, and matches raw header bytes against them without building strings.
 * A lookup trims spaces, picks a group from the first byte case-insensitively, then compares the
 * remaining bytes with each candidate's id.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.uv.rtsp.core.HeaderField;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class HeaderFields {
	
	/*
	 * private fields
	 */
	
	private static final HeaderFields instance = new HeaderFields();

	/**
	 * Twenty-six groups indexed by letter, with A at 0; an empty group holds a shared zero-length
	 * array, so lookups need no null check.
	 */
	private  HeaderField[][] headerFields;
	
	/*
	 * public methods
	 */
	
	public static HeaderFields get() {
		return instance;
	}
	
	/*
	 * private constructor
	 */
	
	private HeaderFields() {
		@SuppressWarnings("unchecked")
		final ArrayList<HeaderField>[] hfs = new ArrayList[26];
		for (Field field : HeaderField.class.getFields()) {
			if (field.getType() != HeaderField.class)
				continue;
			
			try {
				final HeaderField hf = (HeaderField)field.get(null);
				// A header name that starts outside 'A'..'Z' yields an index outside 0..25; the
				// resulting exception is caught below, which skips that field.
				final int ndx = hf.header.charAt(0) - 'A'; // optimization
				
				if (hfs[ndx] == null)
					hfs[ndx] = new ArrayList<HeaderField>(16);
				
				hfs[ndx].add(hf);
			} catch (Exception e) {
				// ignore
			}
		}
		
		this.headerFields = new HeaderField[hfs.length][];
		
		final HeaderField[] empty = new HeaderField[0];
		for (int i = 0; i < this.headerFields.length; i++) {
			final ArrayList<HeaderField> hf = hfs[i];
			this.headerFields[i] = (hf == null || hf.isEmpty()) ? empty : hf.toArray(new HeaderField[hf.size()]);
		}
	}
	
	/*
	 * public methods
	 */
	
	public HeaderField getHeaderField(final String header) {
		final byte[] bytes = header.getBytes();
		final HeaderField field = getHeaderField(bytes, 0, bytes.length);
		return (field == null) ? new HeaderField(header) : field;
	}
	
	public HeaderField getHeaderField(final byte[] buf, int offset, int length) {
		while (length > 0 && buf[offset] == ' ') {
			offset++;
			length--;
		}
		
		while (length > 0 && buf[offset + length - 1] == ' ')
			length--;
		
		if (length <= 0)
			return null;
		
		int ri = buf[offset];
		ri = (ri & 0xdf) - 'A'; // optimization (32 = 'a' - 'A', 0xdf = ~32)
		if (ri < 0 || ri >= this.headerFields.length)
			return null;
		
		final HeaderField[] hfs = this.headerFields[ri];
		
		for (int i = 0; i < hfs.length; i++) {
			final HeaderField hf = hfs[i];
			final byte[] id = hf.id;
			if (id.length != length)
				continue;
			
			// Walks from the last byte down to index 1, because the group already matched the
			// first letter; each buffer byte is masked with 0xdf before the compare, so lowercase
			// input matches uppercase id bytes.
			for (int j = length - 1; j > 0; j--) {
				final byte b = id[j];
				if (b != (buf[offset + j] & 0xdf)) // 32 = 'a' - 'A', 0xdf == ~32
					break;
				
				if (j == 1)
					return hf;
			}
		}
		
		return null;
	}
}
