/*
 * Writes a CBOR map. An indefinite map gets its header, the pairs in collection order, and a
 * BREAK. A definite map gets a header with the key count, then the pairs ordered by
 * ByteArrayComparator over each key's encoded bytes.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class MapEncoder extends AbstractCborEncoder<MapItem> {

	public MapEncoder(CborEncoder encoder, OutputStream out) {
		super(encoder, out);
	}
	
	public void encodeMap(MapItem map) throws CborException {
		Collection<DataItem> keys = map.keys;
		
		if(map.indefinite) {			
			this.writeIndefiniteHeader(MajorType.MAP);
		}
		else {
			this.writeTypeAndLength(MajorType.MAP, keys.size());
		}
		
		// A definite empty map ends after its zero-count header.
		if(!keys.isEmpty() || map.indefinite) {
			if(map.indefinite) {	
				for(DataItem key : keys) {
					this.encoder.encode(key);
					this.encoder.encode(map.get(key));
				}
				this.encoder.encode(SpecialItem.BREAK);
			}
			else {
				//sort by key
				TreeMap<byte[], byte[]> sortedItems = new TreeMap<byte[], byte[]>(new ByteArrayComparator());
	
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// The temporary encoder writes into buffer, which is read and reset after each key
				// and after each value so the two byte runs stay separate.
				CborEncoder tmpEncoder = new CborEncoder(buffer);
				
				for(DataItem key : keys) {
					tmpEncoder.encode(key);
					byte[] keyBytes = buffer.toByteArray();
					buffer.reset();
					
					tmpEncoder.encode(map.get(key));
					byte[] valueBytes = buffer.toByteArray();
					buffer.reset();
					
					// If two keys' encodings compare equal, only the later pair is kept.
					sortedItems.put(keyBytes, valueBytes);
				}
				
				for(Map.Entry<byte[], byte[]> pair : sortedItems.entrySet()) {
					writeBytes(pair.getKey());
					writeBytes(pair.getValue());
				}
			}	
		}
	}
}
