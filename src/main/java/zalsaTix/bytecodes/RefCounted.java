/*
 * Shares a Flushable value by count: the constructor takes the first reference, retain adds one
 * and release removes one. When the count falls to zero, onRelease runs and the value is passed to
 * Disposer.dispose, both while holding the owner token's lock.
 */
package zalsaTix.bytecodes;

import java.util.concurrent.atomic.AtomicInteger;

public final class RefCounted<T extends Flushable> {
    public final static class Token{
		
	}
    private AtomicInteger refCount = new AtomicInteger(0);
    private T value;
    private Token owner;
    
    public int getCount(){
    	return refCount.get();
    }

	public Callback<RefCounted<T>> onRelease;

    public RefCounted(T value, Token owner) {
        this.owner = owner;
        this.value = value;
        this.retain();
    }
    
    
    public T get(){
    	return this.value;
    }

    public int retain() {
        return this.refCount.incrementAndGet();
    }

    public void release() {
    	if(this.refCount.decrementAndGet() == 0){
    		synchronized (this.owner) {
				if(this.onRelease != null){
					this.onRelease.accept(this);
				}
    			this.value = (T) Disposer.dispose(this.value);
    		}
    		this.onRelease = null;
    	}
    }

    
}
