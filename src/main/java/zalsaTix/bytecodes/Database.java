/*
 * Opens or creates a storage-backed database identified by a nonzero id, and links a key store, a
 * page allocator and a table index to a DatabaseCore built over a Swapper. The constructor checks
 * whether the swapper already holds data. If it is empty, initialize writes a fresh header.
 * Otherwise the header is read and the allocator and index load from the keys it holds.
 * beginSession wraps a core transaction in a Transaction. flush releases everything once, after
 * which beginSession raises the closed error and the component getters return null.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.UUID;

public final class Database implements Flushable {

	private String databaseName;
	private DatabaseConfig config;
	TableIndex tableIndex;
	KeyStore keyStore;
	PageAllocator pageAllocator;
	private DatabaseCore storage;
	public boolean isPrimary;
	final long id;
	private IBoxRecycler recycler;
	public long version = 0;

	public Database(long id, String name, DatabaseConfig config, IBoxRecycler recycler ) {
		// Zero is rejected because the sign of the id chooses the role: a positive id makes this
		// the primary, and a negative one does not.
		if(id==0){
			Errors.fail();
		}
		this.id = id;
		this.isPrimary = id > 0;
		this.recycler = recycler;
		this.databaseName = name;
		this.config = config;
		Swapper swapper = Swapper.create(config, name, recycler);
		// Whether data already exists is decided from the swapper before DatabaseCore wraps it.
		boolean hasInDB = !swapper.isEmpty();
		keyStore = new KeyStore();
		pageAllocator = new PageAllocator();
		tableIndex = new TableIndex();

		// The three components are assigned before DatabaseCore receives this, so none of them is
		// null when the core is built.
		this.storage = new DatabaseCore(swapper, this);
		if (!hasInDB) {
			initialize();
		} else {
			// Reopen path. The header's keyOne and keyTwo locate the free-page list and the table
			// catalogue, and the count of free pages loaded sets version.
			DatabaseCore.Transaction t = this.storage.beginTransaction(Socket.Create(UUID.randomUUID(),this.id,0));
			KeyStore.FileHeader header = keyStore.open(t);
			version = pageAllocator.loadFrom(t, header.keyOne);
			tableIndex.loadFrom(t, header.keyTwo);
			t.flush();
		}
	}

	private void initialize() {

		pageAllocator.reset();
		tableIndex.clearSnapshot();

		DatabaseCore.Transaction t = storage.beginTransaction(Socket.Create(UUID.randomUUID(),id,0));
		KeyStore.FileHeader header = keyStore.create(t, config.GetDataBaseCreater());
		// keyOne and keyTwo are the same header slots that the reopen path reads back to find the
		// allocator and index data.
		header.keyOne = pageAllocator.allocateKey(t);
		header.keyTwo = tableIndex.allocateKey(t);
		header.keyThree = new PageMeta(Long.MAX_VALUE, 600);
		PageBatch batch = t.createContext();
		// The creation batch is marked replicated before it is committed.
		batch.replicated = true;
		CommitResult r = t.commitWithTask(batch, null);
		// Only a primary asserts the commit result. A non-primary database ignores the result.
		if (isPrimary) {
			r.Assert();
		}
		t.flush();
	}

	/**
	 * Read by beginSession and set by release. Once it is true, it never goes back to false.
	 */
	private volatile boolean closed = false;

	private void release() {
		// The guard makes release run once, so a second flush does nothing.
		if (!closed) {
			closed = true;
			// Each field takes whatever Disposer.dispose returns.
			storage = (DatabaseCore) Disposer.dispose(storage);
			recycler = (IBoxRecycler) Disposer.dispose(recycler);
			config = (DatabaseConfig) Disposer.dispose(config);

			keyStore = null;
			tableIndex = null;
			pageAllocator = null;
		}
	}

	@Override
	public void flush() {
		release();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return databaseName;
	}
	
	public DatabaseCore getStorage(){
		return storage;
	}
	
	public TableIndex getTableIndex(){
		return tableIndex;
	}
	
	public KeyStore getKeyStore(){
		return keyStore;
	}
	
	public PageAllocator getPageAllocator(){
		return pageAllocator;
	}
	
	public DatabaseConfig getConfig(){
		return config;
	}
	
	public IBoxRecycler getRecycler(){
		return recycler;
	}
	
	public Transaction beginSession(Socket param) {
		if (closed) {
			return (Transaction) Logger.closedError.raise();
		}
		// A Socket with a zero source address is changed in place to carry this database's id
		// before the transaction starts.
		if(param.SourceAddress==0){
			param.SourceAddress=this.id;
		}
		DatabaseCore.Transaction tx = storage.beginTransaction(param);
		return new Transaction(this, tx);
	}
}
