/*
 * Loads pages of one schema from a transaction's storage. fetch builds a meta from the key and the
 * aligned page size, asks the storage for the entry and passes PageFactory to loadData. The
 * factory reads the entry's bytes into a read-only DataPage, and createPage builds an empty fresh
 * page for a new meta.
 */
package zalsaTix.bytecodes;

public abstract class PageStore<T> extends Table<T>
{
        class PageFactory implements PageLoader
        {
                final Class<T> type;
                final Schema<T> schema;

                public PageFactory(Class<T> type, Schema<T> schema)
                {
                        this.type = type;
                        this.schema = schema;
                }

                public DataPage<T> createPage(PageMeta meta)
                {
                        // The new page is writable and fresh; DataPage.close has an empty body.
                        var page = new DataPage<T>(type, schema, meta);
                        page.close();
                        return page;
                }

                @Override
                public Provider create(CacheEntry entry)
                {
                        var bs = entry.toBuffer();
                        var page = new DataPage<T>(type, schema, entry.getKey());
                        // readFrom replaces the page's meta with the one stored in the bytes and
                        // leaves the page read-only.
                        page.readFrom(bs);
                        return page;
                }
        }

        protected final DatabaseCore.Transaction storage;
        protected final Schema<T> schema;
        protected final PageFactory factory;
        protected final Class<T> type;

        public PageStore(Class<T> type, DatabaseCore.Transaction storage, Schema<T> schema)
        {
                this.type = type;
                this.storage = storage;
                this.schema = schema;
                factory = new PageFactory(type, schema);
        }

        protected PageMeta newMeta(long key)
        {
                // This is the same aligned size that DataPage.verifyMeta demands, so pages fetched
                // this way pass that check.
                var size = KeyStore.align32(DataPage.sizeOf(schema));
                return PageMeta.of(key, size);
        }

        public DataPage<T> fetch(long key)
        {
                var meta = newMeta(key);
                var pagePin = storage.get(meta);
                // The cast is unchecked; the factory only creates DataPage<T> of this store's
                // type.
                return (DataPage<T>) pagePin.loadData(factory);
        }

}
