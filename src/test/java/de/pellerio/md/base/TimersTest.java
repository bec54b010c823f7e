/*
 * Checks that Timers pair each endTimer with the most recently started timer and measure only
 * while their log4j logger is at DEBUG. The level is saved before and restored after each test
 * because the logger is shared.
 */
package de.pellerio.md.base;

import static org.junit.Assert.*;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimersTest {

  private final Logger logger = Logger.getLogger(Timers.class);

  private Level level;

  @Before
  public void debugOn() {
    level = logger.getLevel();
    logger.setLevel(Level.DEBUG);
  }

  @After
  public void restoreLevel() {
    logger.setLevel(level);
  }

  @Test
  public void nestedTimersPairLastInFirstOut() throws Exception {
    // Outer runs about 40 ms and inner about 10, so outer must exceed inner; ending with no timer
    // open returns 0.
    Timers.startTimer("outer");
    Thread.sleep(30);
    Timers.startTimer();
    Thread.sleep(10);
    final long inner = Timers.endTimer("inner");
    final long outer = Timers.endTimer(null);
    assertTrue("inner " + inner, inner >= 10);
    assertTrue("outer " + outer + ", inner " + inner, outer > inner);
    assertEquals(0, Timers.endTimer("no timer open"));
  }

  @Test
  public void debugOffMeasuresNothing() throws Exception {
    logger.setLevel(Level.INFO);
    Timers.startTimer("off");
    logger.setLevel(Level.DEBUG);
    assertEquals("a timer started with debug off is not kept", 0, Timers.endTimer("off"));

    // Ending while debug is off returns 0 but keeps the timer open, so a later end still measures
    // it.
    Timers.startTimer("on");
    Thread.sleep(10);
    logger.setLevel(Level.INFO);
    assertEquals(0, Timers.endTimer("on"));
    logger.setLevel(Level.DEBUG);
    assertTrue("the timer stays open while debug is off", Timers.endTimer("on") >= 10);
  }
}
