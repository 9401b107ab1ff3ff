/*
 * Abstract unit of work; each subclass puts its action in doTask.
 */
package cc.calravo.task;

public abstract class Task {
	
	public abstract void doTask();
}
