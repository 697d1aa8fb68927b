package zalsaTix.bytecodes;

public interface Closeable2 {
	void close();

	void readFrom(PageReader reader);
}
