// Stand-in for the maker's info.dravedor.got.utils.GOTPropertyUtils: reads <Properties><Property><Name/><Value/></Property>.
package info.dravedor.got.utils;

import org.dom4j.Element;

public final class GOTPropertyUtils {
	public static Element getProperty(Element e, String name) {
		return e == null || name == null ? null : (Element) e.selectSingleNode(String.format("Properties/Property[Name='%s']", name));
	}

	/** null when the property or its Value is missing, "" when the Value is empty. */
	public static String getPropertyValue(Element e, String name) {
		Element p = getProperty(e, name);
		Element v = p == null ? null : p.element("Value");
		return v == null ? null : v.getText();
	}
}
