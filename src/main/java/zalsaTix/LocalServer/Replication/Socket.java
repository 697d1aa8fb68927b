package zalsaTix.LocalServer.Replication;

import java.util.UUID;

/**
 * Who a session talks for: its id, the source database and the destination socket.
 */
public final class Socket {
	public UUID ID;
	public long SourceAddress;
	public long DestAddress;

	/**
	 * LocalDatabaseServer passes 0 as the source address.
	 */
	public static Socket Create(UUID id, long sourceAddress, long destAddress) {
		Socket s = new Socket();
		s.ID = id;
		s.SourceAddress = sourceAddress;
		s.DestAddress = destAddress;
		return s;
	}
}
