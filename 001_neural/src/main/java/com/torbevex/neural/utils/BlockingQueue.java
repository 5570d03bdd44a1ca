/*
 * A fixed-size circular buffer shared between threads and guarded by this object's monitor.
 * enQueue and deQueue block while the buffer is full or empty. Each successful change calls
 * notifyAll, which wakes waiters on both sides. Items normally go in at the rear, but can be put
 * at the front so they are taken next.
 */
package com.torbevex.neural.utils;

public class BlockingQueue {

  private int capacity = 8 ;
  private Object[] queue = null ;
  /**
   * front marks the oldest item and rear the next free slot. The two are equal both when empty and
   * when full, so elements is what tells those states apart.
   */
  private int front ;
  private int rear ;
  private int elements ;
  private String id ;

  public BlockingQueue() {
    this(8) ;
  }

  public BlockingQueue(int capacity) {
    this.capacity = capacity;
    this.queue = new Object[this.capacity];
    this.elements = 0;
    this.rear = this.front = 0 ;
    this.id = "" ;
  }

  public BlockingQueue(String id) {
    this(8) ;
    this.id = id ;
  }

  public BlockingQueue(String id, int capacity) {
    this(capacity) ;
    this.id = id ;
  }

  public void setId(String id) {
    this.id = id ;
  }

  public String getId() {
    return this.id ;
  }
  
  public synchronized boolean enQueue(Object item) throws InterruptedException {
    return enQueue(item,-1,false);
  }
  
  public synchronized boolean enQueue(Object item,boolean inFront) throws InterruptedException {
    return enQueue(item,-1,inFront);
  }
  
  public synchronized boolean enQueue(Object item,long maxWaitTime) throws InterruptedException {
    return enQueue(item,maxWaitTime,false);
  }

  /**
   * A negative wait blocks until there is room, zero gives up at once, and a positive value waits
   * once. That wait can end early on any notify, and returns false if the buffer is still full.
   * Example: with capacity 8, front 0 and inFront true, prev gives 7, so the item lands in slot 7
   * and is dequeued next.
   */
  public synchronized boolean enQueue(Object item,long maxWaitTime,boolean inFront) throws InterruptedException {
    while(isFull()) {
      if(maxWaitTime>0) {
        wait(maxWaitTime);
        if(isFull())
          return false ;
      }
      else if(maxWaitTime==0) {
        return false ;
      }
      else {
        wait();
      }
    }

    if(inFront) {
      front = prev(front) ;
      queue[front] = item;
    }
    else {
      queue[rear] = item;
      rear = next(rear) ;
    }
    this.elements += 1;
    notifyAll() ;

    return true;
  }

  public synchronized Object deQueue() throws InterruptedException {
    return this.deQueue(-1) ;
  }

  public synchronized Object deQueue(long maxWaitTime) throws InterruptedException {
    while (isEmpty()) {
      if(maxWaitTime>0) {
        wait(maxWaitTime);
        if(isEmpty())
          return null ;
      }
      else if(maxWaitTime==0) {
        return null ;
      }
      else {
        wait();
      }
    }
    // Clearing the slot drops the buffer's reference to the removed item.
    Object temp = queue[front];
    queue[front] = null;
    front = next(front) ;
    this.elements -= 1;
    notifyAll();
    return temp;
  }

  public synchronized int getSize() {
    return this.elements;
  }

  public synchronized boolean isEmpty() {
    return (this.elements == 0);
  }

  public synchronized boolean isFull() {
    return (this.elements == this.capacity);
  }

  /**
   * Drains and discards every item while holding the lock, so no other thread can add items
   * meanwhile. deQueue never waits here because it is only called when the buffer is not empty.
   */
  public synchronized void cleanQueue(long maxWaitTime) throws InterruptedException {
    while (!isEmpty()) {
        deQueue(maxWaitTime);
    }
  }

  private int next(int index) {
    // Wraps the index to 0 after capacity-1; prev wraps the other way.
    return ((index+1)<capacity ? (index+1) : 0  ) ;
  }

  private int prev(int index) {
    return ((index-1)>=0 ? (index-1) : (capacity-1)  ) ;
  }

}
