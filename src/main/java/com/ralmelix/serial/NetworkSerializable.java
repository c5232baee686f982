/*
 * Lets a registered class write and read its own fields through the serializers.
 */
package com.ralmelix.serial;

import java.io.IOException;

public interface NetworkSerializable {
	
	public void writeTo(Marshaller m) throws IOException;

	public void readFrom(Unmarshaller<?> u) throws IOException;
	
}
