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
   * Ids are milliseconds times 1000 plus a per-millisecond counter up to 999. For example, two
   * calls at 5 ms give 5000 and 5001. Past 999, or when the clock steps back, the id moves on to
   * the next millisecond, so an id is never given twice.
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
    else
    {
      EventTimer += 1000;
      EventCounter = 0;
    }
    return(EventTimer + EventCounter);
  }


  synchronized public long Get()
  {
    return(EventTimer + EventCounter);
  }

}
