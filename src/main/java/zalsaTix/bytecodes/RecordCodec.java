package zalsaTix.bytecodes;

/**
 * The slot of an index entry: the record's PageMeta, then each key part in the fixed width of
 * its declared type. treeOrder orders the tree; for an index that is not unique it breaks ties
 * on the record, so equal keys of different records are kept. keyOrder orders by key alone.
 */
public final class RecordCodec extends Schema<RecordRef> {
	private final KeyCodec[] codecs;
	private final int size;
	public final OrderComparator<RecordRef> treeOrder;
	public final OrderComparator<RecordRef> keyOrder;

	public RecordCodec(Class<?>[] types, boolean unique) {
		codecs = new KeyCodec[types.length];
		// 12 bytes for the record's PageMeta as putBlock writes it; the key parts follow.
		int width = 12;
		for (int i = 0; i < types.length; i++) {
			codecs[i] = KeyCodec.forClass(types[i]);
			width += widthOf(codecs[i]);
		}
		size = width;
		keyOrder = new OrderComparator<RecordRef>() {
			@Override
			public int compare(RecordRef o1, RecordRef o2) {
				return ValueUtil.compare(o1.getValue(), o2.getValue());
			}
		};
		// A unique index orders by key alone, so two records with equal keys compare as equal.
		treeOrder = unique ? keyOrder : new OrderComparator<RecordRef>() {
			@Override
			public int compare(RecordRef o1, RecordRef o2) {
				int c = keyOrder.compare(o1, o2);
				// Ties on the key fall back to the record's appId, so only the same key on the
				// same record compares equal.
				return c != 0 ? c : compareLongs(o1.getAppId(), o2.getAppId());
			}
		};
	}

	private static int widthOf(KeyCodec codec) {
		// Variable-size types take the fixed width FieldSizes gives; any other type without a size
		// is refused.
		if (codec.size > 0) {
			return codec.size;
		}
		if (codec == KeyCodec.STRING || codec == KeyCodec.BIG_DECIMAL || codec == KeyCodec.BIG_INTEGER) {
			return FieldSizes.sizeOf(codec.type);
		}
		return Errors.fail("a key cannot be of type " + codec.type);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public RecordRef readValue(PageReader reader) {
		PageMeta meta = reader.getBlock();
		// A single key part is kept as the value itself and several as an Object[]; writeValue
		// must split the same way.
		if (codecs.length == 1) {
			return new RecordRef(meta, codecs[0].getSerializer().read(reader));
		}
		Object[] values = new Object[codecs.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = codecs[i].getSerializer().read(reader);
		}
		return new RecordRef(meta, values);
	}

	@Override
	public void writeValue(ByteWriter writer, RecordRef value) {
		writer.putBlock(value.getKey());
		if (codecs.length == 1) {
			codecs[0].getSerializer().write(writer, value.getValue());
			return;
		}
		for (int i = 0; i < codecs.length; i++) {
			codecs[i].getSerializer().write(writer, value.getValues()[i]);
		}
	}
}
