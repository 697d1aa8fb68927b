package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

/**
 * The entry of a key table: a name of up to GlobalDatabaseConfig.C.MaxTableNameLength chars and
 * the page it names.
 */
public final class NamedKey {
	public final String name;
	public final PageMeta meta;

	public NamedKey(String name, PageMeta meta) {
		this.name = name;
		this.meta = meta;
	}

	public static final Schema<NamedKey> SERIALIZER = new Schema<NamedKey>() {
		@Override
		public int size() {
			// Room for the longest allowed name plus 12 bytes for the PageMeta.
			return FieldSizes.lengthOf(GlobalDatabaseConfig.C.MaxTableNameLength) + 12;
		}

		@Override
		public NamedKey readValue(PageReader reader) {
			String name = reader.getString();
			// Name then block, the same order writeValue uses.
			return new NamedKey(name, reader.getBlock());
		}

		@Override
		public void writeValue(ByteWriter writer, NamedKey value) {
			writer.putString(value.name);
			writer.putBlock(value.meta);
		}
	};
}
