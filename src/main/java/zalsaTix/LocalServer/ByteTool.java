/*
 * Converts between objects and byte arrays with the Codecs and KeyCodec encoders over
 * BufferStream. It also provides a map lookup that tells a missing key apart from a null value.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ArrayCopy;
import zalsaTix.bytecodes.BufferStream;
import zalsaTix.bytecodes.Buffers;
import zalsaTix.bytecodes.KeyCodec;
import zalsaTix.bytecodes.Codecs;

import java.util.Map;

public final class ByteTool {
	public static Object BGetValue(Map<String, Object> m, String key) {
		Object rs = m.get(key);
		// A key present with a null value returns null; only an absent key yields
		// FNoneObject.Value.
		if (rs == null && m.containsKey(key) == false) {
			return FNoneObject.Value;
		}
		return rs;
	}

	public static <T> T ObjectConvert(Class<T> type, byte[] buffer) {
		BufferStream ms = new BufferStream(buffer);
		return Codecs.<T>forClass(type).read(ms);
	}

	public static <T> byte[] ObjectConvert(T element) {
		return ObjectConvert(element, null);
	}

	public static byte[] Resize(byte[] src, int length) {
		return ArrayCopy.copyOf(src, length);
	}

	@SuppressWarnings("unchecked")
	private static <T> byte[] ObjectConvert(T element, Object buffer) {
		// A byte[] element is returned as the same array, without encoding.
		if (element instanceof byte[]) {
			return (byte[]) element;
		}
		BufferStream ms = (buffer != null) ? (BufferStream) buffer : Buffers.newDynamicBuffer();
		{
			ms.setPosition(0);

			Codecs.forClass(element.getClass()).write(ms, element);

			// The encoded length is getLimit(); copying only that many bytes drops the buffer's
			// spare capacity.
			byte[] rs = new byte[ms.getLimit()];
			ArrayCopy.arraycopy(ms.toArray(), 0, rs, 0, rs.length);
			return rs;
		}
	}

	public static byte[] ArrayConvert(Object[] array) {
		BufferStream ms = Buffers.newDynamicBuffer();
		{
			KeyCodec.write(ms, array);
			byte[] rs = new byte[ms.getLimit()];
			ArrayCopy.arraycopy(ms.toArray(), 0, rs, 0, rs.length);
			return rs;
		}
	}

	public static Object[] ArrayConvert(byte[] buffer) {
		return (Object[]) KeyCodec.read(new BufferStream(buffer));
	}
}
