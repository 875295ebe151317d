/*
 * Holds the library version as a constant string built from three parts.
 */
package brariTra;

/**
 * brariTra version.<br>
 */
public class JSC_Version
{
	private static final String MAJOR = "1";
	private static final String MINOR = "0";
	private static final String RELEASE = "r96";
	/**
	 * Joins the parts as major.minor-release, which gives "1.0-r96".
	 */
	protected static final String VERSION = MAJOR+"."+MINOR+"-"+RELEASE;
}
