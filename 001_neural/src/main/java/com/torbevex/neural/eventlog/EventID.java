package com.torbevex.neural.eventlog;

/** This class can be used to create unique ID for each Event.
 ***********************************************************************/
public class EventID
{
  private long EventCounter;  // Local calls counter
  private long EventTimer;    // Last known "Now" time in microseconds 

  public void EventID()
  {
    EventCounter = 0 ;
    EventTimer = System.currentTimeMillis() * 1000;
  }
  
  
  /**
   * Ids are milliseconds times 1000 plus a per-millisecond counter capped at 999. For example, two
   * calls at 5 ms give 5000 and 5001.
   */
  synchronized public long Inc(long currentTime)
  {
    currentTime*= 1000;
    if (currentTime > EventTimer)
    {
      EventTimer = currentTime;
      EventCounter= 0;
    }
    else if (EventCounter < 999) 
    {
      EventCounter++;
    }
    return(EventTimer + EventCounter);
  }


  synchronized public long Get()
  {
    return(EventTimer + EventCounter);
  }

}
