/*
 * Lazily created shared clock for tests that hands out dates and timestamps at fixed offsets from
 * one base time, so the values agree across calls in a run.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;

import java.sql.Timestamp;
import java.util.Date;

public class TestClock {
  // base time is 10 minutes before the test time provider's current time
  private long base = new Clock.DefaultTestTimeProvider().currentTimeMillis() - 600000;
  private static TestClock testClock;
  public static TestClock get(){
    if (testClock==null){
      testClock=new TestClock();
    }
    return testClock;
  }

  public Date getBaseDate(){
    // Each call returns a new object, so a caller that changes it does not move base.
    return new Date(base);
  }
  
  public Timestamp getBase(){
    return new Timestamp(base);
  }
  
  public Timestamp getOffsetMillis(long offsetMs){
    return new Timestamp(base+(offsetMs));
  }

  public Timestamp getOffsetSeconds(long offsetS){
    return new Timestamp(base+(offsetS*1000));
  }

  /**
   * getOffsetMinutes(3) gives base + 180000 ms; negative offsets fall before base.
   */
  public Timestamp getOffsetMinutes(long offsetMin){
    return new Timestamp(base+(offsetMin*60*1000));
  }
}
