package de.pellerio.md.base;

/* @Name
 *
 * TimerClass.java
 */
public final class TimerClass {

	/** start time in msec */
	private long start;
  
	/** just space fo some notice */
	private String note = null;

	/**
   * Create new instance of class TimerClass.
   */
	public TimerClass( ) {
	  // Times are wall-clock milliseconds, so setting the system clock back can make getElapsed
	  // negative.
	  restart();
	}

  /**
   * Create new instance of class TimerClass.
   * @param note
   */
	public TimerClass( String note ) {
	  this.note = note;
    restart();
	}

	
	/**
	 * Return time in msec.
	 * @return long
	 */
    public final long getElapsed() { return System.currentTimeMillis() - start;	}
	
	/**
	 * Restart timer.
	 */
	public final void restart() { start = System.currentTimeMillis();	}

  /**
   * @return the note
   */
  public String getNote() {
    return note;
  }

  /**
   * @param note the note to set
   */
  public void setNote(String note) {
    this.note = note;
  }
	
	

}
