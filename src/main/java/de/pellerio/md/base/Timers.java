package de.pellerio.md.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/* @Name
 *
 * Timers.java
 */
public class Timers {

 /** logger or log4j */
  static Logger logger = Logger.getLogger(Timers.class);
  
  /** list of timers */
  private static List<TimerClass> timers = new ArrayList<TimerClass>();
  
  /** single instance of the class */
  private static Timers SINGLETON = new Timers();
  
  /**
   * Constructor.
   */
  private Timers() {
  }
  
  /**
   * Get single instance of a class
   * 
   * @return      Timers object
   */
  public static Timers getInstance() {
    return SINGLETON; 
  }
  
  /**
   * Start a new timer (only when debug logging is enabled).
   * Timers are nested: endTimer stops the most recently started one.
   */
  public static void startTimer() {
    // Nothing is pushed when debug is off. If the debug level changes between start and end,
    // endTimer can pop an outer timer or find the list empty.
    if ( logger.isDebugEnabled() ) {
      final TimerClass t = new TimerClass();
      timers.add(t);
    }
  }
  /**
   * Start a new timer (only when debug logging is enabled).
   * Timers are nested: endTimer stops the most recently started one.
   *     
   * @param note  advises
   */
  public static void startTimer(String note) {
    if ( logger.isDebugEnabled() ) {
      // The index logged is the depth before the push, which is the same index endTimer reports
      // for this timer.
      logger.debug("Start TIMER ["+timers.size()+"] "+( note == null ? "" : note ));
      final TimerClass t = new TimerClass(note);
      timers.add(t);
    }
  }
  
  /**
   * Stop last timer onset and return value in milliseconds. After that last timer will be removed.
   * 
   * @param msg   yout note to be printed
   * @return      the time in milliseconds.
   */
  public static long endTimer(String msg) {
    // The result is 0 when debug is off, when no timer is open, or when an exception occurs.
    long msec = 0;
    int index = -1;
    String note = null;
    try {
      if ( logger.isDebugEnabled() ) {
        if ( ! timers.isEmpty() ) { 
          // The newest timer is taken first, so timers pair with starts in last-in, first-out
          // order.
          index = timers.size()-1;
          final TimerClass timer = timers.get(index);
          msec = timer.getElapsed();
          note = timer.getNote();
          timers.remove(index);
          final StringBuilder sb = new StringBuilder("TINING [");
          sb.append(index);
          if ( note != null ) 
            sb.append(", ").append(note);
          sb.append("]");
          if ( msg != null )
            sb.append(": ").append(msg);
          sb.append(" in ").append(msec).append(" msec");
    
          logger.debug( sb.toString() );
        } else {
          logger.warn("End timer cause but list of timers is empty.");
        }
      }
    } catch( Exception e ) {
      logger.error( e.getMessage() );
    }
    return msec;
  }
  
}
