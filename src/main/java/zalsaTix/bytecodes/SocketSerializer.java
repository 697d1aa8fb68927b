/*
 * Serializes a Socket as a UUID followed by the source and destination longs.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Replication.Socket;

public class SocketSerializer implements Serializer<Socket> {

	public static Serializer<Socket> instance = new SocketSerializer();

	@Override
	public void write(ByteWriter writer, Socket value) {
		writer.putUUID(value.ID);
		writer.putLong(value.SourceAddress);
		writer.putLong(value.DestAddress);
	}

	@Override
	public Socket read(PageReader reader) {
		// Java evaluates arguments left to right, so the first getLong reads the source and the
		// second reads the destination.
		return Socket.Create(reader.getUUID(), reader.getLong(), reader.getLong());
	}

}
