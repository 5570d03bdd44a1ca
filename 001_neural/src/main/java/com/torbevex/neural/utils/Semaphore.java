/*
 * A counting semaphore on the object monitor. acquire follows BlockingQueue's wait rules: negative
 * blocks, zero fails at once, positive waits once.
 */
package com.torbevex.neural.utils;

public class Semaphore {
	
	private int elements ;
	
  public Semaphore() {
    this(0) ;
  }
  
  public Semaphore(int permits) {
  	this.elements = permits ;
	}
  
	public synchronized void release() throws InterruptedException {
  	this.elements += 1;
  	notifyAll() ;
  }
  
 	public synchronized boolean acquire(long maxWaitTime) throws InterruptedException {
    while(elements<=0) {
      if(maxWaitTime>0) {
        wait(maxWaitTime);
        if(elements<=0)
          return false ;
      }
      else if(maxWaitTime==0) {
        return false ;
      }
      else {
        wait();
      }
    }

		elements -= 1;
    notifyAll();
    return true ;
  }
  
  /**
   * Drops all permits without waking anyone, so blocked acquirers keep waiting.
   */
  public synchronized void reset() {
  	this.elements = 0 ;
  }
  
}
