/*
 * Declares the solution plugin name constant, "demoplg", as one public static string.
 */
package demoplg.layers.plg.core;

public class ApplicationPlugin
{
	public static final String SolutionPluginName = "demoplg";
}
