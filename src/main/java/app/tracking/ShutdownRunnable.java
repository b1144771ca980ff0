/*
 * Runnable that calls StatSdk.shutdown. The ServiceCallback it holds is stored but not used by
 * run.
 */
package app.tracking;

class ShutdownRunnable implements Runnable{
	final ServiceCallback owner; 
	ShutdownRunnable(ServiceCallback owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		StatSdk.shutdown();
	}

}
