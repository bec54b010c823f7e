import de.pellerio.md.base.SettingsClass;

/* @Name
 *
 * Example.java
 */
  /**
   * Example: loads a settings file, prints some values, changes one and saves the settings.
   * Usage: Example settings.xml saved.xml
   */
  public class Example {

	public static void main(String[] args) throws Exception {
	  if ( !SettingsClass.load(args[0]) ) {
	    System.err.println("Could not load " + args[0]);
	    System.exit(1);
	  }
	  System.out.println("app.name  = " + SettingsClass.getString("app.name"));
	  System.out.println("app.debug = " + SettingsClass.getBoolean("app.debug", Boolean.FALSE));
	  System.out.println("app.port  = " + SettingsClass.getInt("app.port", 80));

	  SettingsClass.setString("app.name", "md-base example, changed");
	  SettingsClass.save(args[1]);
	  System.out.println("Saved to " + args[1]);
	}

}
