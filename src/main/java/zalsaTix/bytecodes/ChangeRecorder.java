/*
 * Records which byte ranges of a block change: data is written in sequence into one writer, and
 * skip marks a gap, so each run of written bytes becomes a PageMeta holding its offset inside the
 * block. finish copies the written bytes and returns a ValueSource that writes each run back at
 * block.offset plus its run offset. encodeBlocks builds such a recording from a list of address
 * blocks.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FileChannel;

public final class ChangeRecorder {
    public final ByteWriter writer;

    /**
     * Block-relative offset where the current run starts; lastPos is the writer position where
     * that run starts.
     */
    long offset;
    long lastPos;
    SimpleList<PageMeta> blocks;

    public ChangeRecorder(ByteWriter writer) {
        this.writer = writer;
        this.writer.setPosition(0);
        this.lastPos = 0;
        this.offset = 0;
        this.blocks = new SimpleList<PageMeta>();
    }

    /**
     * Closes the current run if it holds bytes, then moves the block offset past the run and the
     * gap; after 4 bytes are written, skip(10) records run (0, 4) and the next run starts at 14.
     */
    public void skip(int v) {
        if (v < 0) {
            Errors.fail();
        }
        if (v == 0) {
            return;
        }
        long dlen = writer.getPosition() - lastPos;
        if (dlen < 0) {
            Errors.fail();
        }
        if (dlen > 0) {
            blocks.add(new PageMeta(this.offset, (int) dlen));
        }
        this.offset += (dlen + v);
        this.lastPos = writer.getPosition();
    }

    public ValueSource finish(PageMeta block) {
        long dlen = writer.getPosition() - lastPos;
        if (dlen < 0) {
            Errors.fail();
        }
        if (dlen > 0) {
            blocks.add(new PageMeta(this.offset, (int) dlen));
        }
        byte[] data = new byte[writer.getLimit()];
        ArrayCopy.arraycopy(writer.toArray(), 0, data, 0, data.length);
        return new RecordedData(data, blocks, block);
    }

    static class RecordedData implements ValueSource {
        private byte[] data;
        private SimpleList<PageMeta> blocks;
        private PageMeta block;

        public RecordedData(byte[] data, SimpleList<PageMeta> blocks, PageMeta block) {
            this.data = data;
            this.blocks = blocks;
            this.block = block;
        }

        /**
         * Runs lie back to back in data, so dp advances by each run's size while the target offset
         * jumps to that run's place in the block.
         */
        @Override
        public void writeTo(BlockSink stream) {
            int dp = 0;
            int count = blocks.size();
            for (int i = 0; i < count; i++) {
                PageMeta pm = blocks.get(i);
                stream.copyTo(block.offset + pm.offset, data, dp, pm.size);
                dp += pm.size;
            }
        }
    }

    /**
     * For blocks at offset 2 with 3 bytes and at offset 8 with 1 byte, this calls skip(2), writes
     * 3 bytes, calls skip(3) and writes 1 byte, giving runs (2, 3) and (8, 1). Adjacent blocks
     * call skip(0), which returns early, so they merge into one run.
     */
    public static ValueSource encodeBlocks(PageMeta block, SimpleList<FileChannel.AddressBlock> blocks,
            ByteWriter w) {
        // Blocks must be sorted by offset; an overlap makes the skip negative and fails, and data
        // ending past block.size fails as well.
        blocks.sort();
        ChangeRecorder pos = new ChangeRecorder(w);
        int ll = 0;
        for (FileChannel.AddressBlock p : blocks) {
            pos.skip(p.offset - ll);
            ll = p.offset + p.value.length;
            if (ll > block.size) {
                Errors.failWith(ll + " Over " + block.size);
            }
            pos.writer.putBytes(p.value);
        }
        return pos.finish(block);
    }
}
