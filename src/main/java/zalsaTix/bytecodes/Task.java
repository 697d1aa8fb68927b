/*
 * Base for a unit of work that subclasses supply in run.
 */
package zalsaTix.bytecodes;

public abstract class Task {
	
	public Task(){
		
	}

	abstract public void run();


}
