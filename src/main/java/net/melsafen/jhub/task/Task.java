/*
 * Contract for cancellable work that reports progress and completion.
 */
package net.melsafen.jhub.task;

public interface Task {
	
	public boolean isComplete();
	
	public int getProgress();
	
	public void cancel();

}
