/*
 * Declares the solution name constant, "demo", as one public static string.
 */
package demo.layers.app.core;

public class Application
{
	public static final String SolutionName = "demo";
}
