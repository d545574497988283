/*
 * Static helpers over VTD-XML: parse a file or byte array into a navigator, move its cursor by
 * direction with an optional element name, read attributes, test XPath, serialise the document or
 * the current element, and escape text. All of them act on whatever element the navigator's cursor
 * currently points at. Cursor moves and XPath evaluation lock on the navigator object, so callers
 * sharing one navigator do not interleave those steps.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class VTDUtils {

	public static VTDNav parseXML(Path xmlPath) throws IOException, VTDException {
		// A null or missing path gives FileNotFoundException whose message embeds the path, or
		// "null".
		if(xmlPath==null || Files.notExists(xmlPath)){
			throw new FileNotFoundException(String.format("%s文件未找到！", xmlPath));
		}
		byte[] docBytes=Files.readAllBytes(xmlPath);
		return parseXML(docBytes);
	}

	public static VTDNav parseXML(byte[] xml) throws IOException, VTDException {
		VTDGen gen = new VTDGen();
		gen.setDoc(xml);
		// Parses without namespace awareness, so prefixed element names must be matched literally,
		// e.g. "a:Name".
		gen.parse(false);
		return gen.getNav();
	}

	public static String getName(VTDNav nav) throws NavException {
		// The token at the current index is the element name when the cursor sits on an element.
		return nav.toString(nav.getCurrentIndex());
	}

	public static boolean hasAttribute(VTDNav nav, String attributeName) throws NavException {
		return nav.hasAttr(attributeName);
	}

	public static String getAttributeValue(VTDNav nav, String attributeName) throws NavException {
		String value = null;
		// getAttrVal returns -1 for an absent attribute, which this maps to null.
		int valueIndex = nav.getAttrVal(attributeName);
		if (valueIndex != -1) {
			value = nav.toString(valueIndex);
		}
		return value;
	}

	public static Map<String, String> getAttributes(VTDNav nav) throws PilotException, NavException {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		AutoPilot pilot = new AutoPilot(nav);
		// Selects every attribute of the current element; iterateAttr returns each name token
		// until -1.
		pilot.selectAttr("*");
		int index = -1;
		while ((index = pilot.iterateAttr()) != -1) {
			String attrName = nav.toString(index);
			int valueIndex = nav.getAttrVal(attrName);
			if (valueIndex != -1) {
				attributes.put(attrName, nav.toString(valueIndex));
			} else {
				attributes.put(attrName, null);
			}
		}
		pilot.resetXPath();
		return attributes;
	}

	public static boolean toRootElement(VTDNav nav) throws NavException {
		return toElement(nav, null, VTDNav.ROOT);
	}

	/**
	 * At the root it returns false without moving, since there is no parent element.
	 */
	public static boolean toParent(VTDNav nav) throws NavException {
		if (nav.getRootIndex() == nav.getCurrentIndex())
			return false;
		return toElement(nav, null, VTDNav.P);
	}

	public static boolean toFirstChildElement(VTDNav nav) throws NavException {
		return toFirstChildElement(nav, null);
	}

	public static boolean toFirstChildElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.FC);
	}

	public static boolean toPrevSiblingElement(VTDNav nav) throws NavException {
		return toPrevSiblingElement(nav, null);
	}

	public static boolean toPrevSiblingElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.PS);
	}

	public static boolean toNextSiblingElement(VTDNav nav) throws NavException {
		return toNextSiblingElement(nav, null);
	}

	public static boolean toNextSiblingElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.NS);
	}

	private static boolean toElement(VTDNav nav, String elementName, int direction) throws NavException {
		synchronized(nav){
			// A blank name accepts any element in the given direction; otherwise only elements
			// with exactly that name match.
			if (StringUtils.isBlank(elementName)) {
				return nav.toElement(direction);
			}
			return nav.toElement(direction, elementName);
		}
	}

	public static boolean toXPathElement(VTDNav nav, String xpath) throws XPathParseException, XPathEvalException,
			NavException {
		synchronized (nav) {
			AutoPilot ap = new AutoPilot(nav);
			ap.selectXPath(xpath);
			// evalXPath moves the cursor to the first match and returns its index, -1 when nothing
			// matches; the result only reports whether a match exists.
			int index = ap.evalXPath();
			ap.resetXPath();
			return index != -1;
		}
	}

	public static String asXML(VTDNav nav) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			nav.dumpXML(out);
			out.flush();
			// Output bytes are always decoded as UTF-8.
			return out.toString("UTF-8");
		}
	}

	public static String dumpFragment(VTDNav nav) throws NavException, IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			nav.dumpFragment(bos);
			// The current element's fragment is decoded as UTF-8 into a string.
			return bos.toString("utf-8");
		}
	}

	/**
	 * Only '<' and '>' are replaced; '&' and quotes pass through, so a value holding "&lt;" is not
	 * escaped again. A null content throws NullPointerException.
	 */
	public static String escapeChar(String content) {
		// TODO 目前只处理小于号和大于号，需要进一步完善
		return content.replace("<", "&lt;").replace(">", "&gt;");
	}
}
