/*
 * Wraps one property element inside an entity's shared VTD-XML document, located by the token
 * index given at construction. Every accessor acquires the entity navigator, moves its cursor back
 * to the property element with recoverNode, reads the Name or Value child or an attribute, and
 * releases the navigator in a finally block. Setters also lock the entity's XMLModifier and record
 * updates, removals or insertions against token indices of the parsed document. The cursor must be
 * restored before each read because other callers move the same navigator between calls.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NodeProperty {

	/**
	 * Attribute names read and written by the dedicated getters and setters below; names are
	 * matched exactly as spelled.
	 */
	public final static String ATTRIBUTE_INNERID = "innerid";
	public final static String ATTRIBUTE_REFENTITYID = "refentityid";
	public final static String ATTRIBUTE_REFINNERID = "refinnerid";

	/**
	 * Owner node; its entity supplies the shared navigator and modifier used by every method.
	 */
	private GOTNode node;
	/**
	 * Token index of the property element in the entity's navigator; recoverNode jumps back to it,
	 * so it stays meaningful only while that navigator's token layout is unchanged.
	 */
	private int propertyIndex;
	
	/**
	 * Only stores the arguments; the index is not checked against the document here, so a bad
	 * index surfaces on the first recoverNode.
	 */
	public NodeProperty(GOTNode node, int propertyIndex) throws NavException {
		this.node=node;
		this.propertyIndex = propertyIndex;
	}


	
	public String getName() {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			// Moves the cursor down to the first child named Name; a property without one is
			// treated as malformed.
			if (!VTDUtils.toFirstChildElement(nav, "Name")) {
				throw new ERPException("解析Proper失败!");
			}
			return nav.toString(nav.getText());
		} catch (NavException e) {
			throw new ERPException("获取属性名称错误", e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public String getValue() {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			// The error message calls getName, which acquires and repositions the navigator again
			// before this method's finally releases it.
			if (!VTDUtils.toFirstChildElement(nav, "Value")) {
				throw new ERPException(String.format("解析实体【%s %s】节点【%s】Property【%s】失败：%s", node.getEntity().getId(), node.getEntity().getName(), node.getId(), this.getName(), node.dumpFragment()));
			}
			String value = null;
			// getText yields -1 when Value has no text child, so an empty <Value/> returns null,
			// not "".
			int valueIndex = nav.getText();
			if (valueIndex != -1) {
				value = nav.toString(valueIndex);
			}
			return value;
		} catch (NavException e) {
			throw new ERPException("获取属性值错误", e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public synchronized void setValue(String value) throws VTDException, IOException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier modifier = node.getEntity().getEntityModifier(); 
			synchronized(modifier) {
				recoverNode();
				// Only non-blank values are escaped, so null never reaches escapeChar, which would
				// throw on it.
				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeChar(value);
				}
				if (!VTDUtils.toFirstChildElement(nav, "Value")) {
					throw new ERPException("Property结构错误，缺少Value节点");
				}
				// Four cases: existing text with non-blank value is replaced in place; existing
				// text with blank value is removed, leaving an empty Value; no text with non-blank
				// value is inserted right after the Value start tag; no text with blank value
				// changes nothing.
				int textIndex = nav.getText();
				if (textIndex != -1) {
					if (StringUtils.isNotBlank(value)) {
						modifier.updateToken(textIndex, value);
					} else {
						modifier.removeToken(textIndex);
					}
				} else {
					if (StringUtils.isNotBlank(value)) {
						modifier.insertAfterHead(value);
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public GOTNode getGOTNode() {
		return node;
	}
	
	public String getInnerId() throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			// Returns null when the property has no innerid attribute.
			return VTDUtils.getAttributeValue(nav, ATTRIBUTE_INNERID);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public synchronized void setInnerId(String innerId) throws VTDException, IOException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier modifier = node.getEntity().getEntityModifier();
			synchronized(modifier) {
				this.recoverNode();
				
				// Same four-way rule as setValue, on the attribute: update, remove, insert, or
				// leave untouched for a blank value on a missing attribute; the value is written
				// as given, without escaping.
				if (nav.hasAttr(ATTRIBUTE_INNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						modifier.updateToken(nav.getAttrVal(ATTRIBUTE_INNERID), innerId);
					} else {
						// removeAttribute needs the attribute-name token, while getAttrVal gives
						// the value token, so an AutoPilot looks up the name index instead.
						AutoPilot pilot = new AutoPilot(nav);
						pilot.selectAttr(ATTRIBUTE_INNERID);
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						// The leading space keeps the new attribute apart from the element name or
						// the previous attribute in the start tag.
						modifier.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_INNERID, innerId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public String getRefEntityId() {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(nav, ATTRIBUTE_REFENTITYID);
		} catch (NavException e) {
			throw new ERPException("获取Property refentityid属性值错误", e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public synchronized void setRefEntityId(String refEntityId) throws VTDException, IOException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier modifier = node.getEntity().getEntityModifier();
			synchronized(modifier) {
				this.recoverNode();
				// Same update/remove/insert rule as setInnerId, for refentityid.
				if (nav.hasAttr(ATTRIBUTE_REFENTITYID)) {
					if (StringUtils.isNotBlank(refEntityId)) {
						modifier.updateToken(nav.getAttrVal(ATTRIBUTE_REFENTITYID), refEntityId);
					} else {
						AutoPilot pilot = new AutoPilot(nav);
						pilot.selectAttr(ATTRIBUTE_REFENTITYID);
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(refEntityId)) {
						modifier.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFENTITYID, refEntityId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public String getRefInnerId() {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(nav, ATTRIBUTE_REFINNERID);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取节点Property的refinnerid属性错误", e);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public synchronized void setRefInnerId(String refInnerId) throws VTDException, IOException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier modifier = node.getEntity().getEntityModifier();
			synchronized(modifier) {
				this.recoverNode();
				// Same update/remove/insert rule as setInnerId, for refinnerid.
				if (nav.hasAttr(ATTRIBUTE_REFINNERID)) {
					if (StringUtils.isNotBlank(refInnerId)) {
						modifier.updateToken(nav.getAttrVal(ATTRIBUTE_REFINNERID), refInnerId);
					} else {
						AutoPilot pilot = new AutoPilot(nav);
						pilot.selectAttr(ATTRIBUTE_REFINNERID);
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(refInnerId)) {
						modifier.insertAttribute(String.format(" %s=\"%s\" ", ATTRIBUTE_REFINNERID, refInnerId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public void setAttribute(String innerId, String refEntityId, String refInnerId) {
		throw new RuntimeException("功能未实现");
	}
	
	public boolean hasAttribute(String name) throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.hasAttribute(nav, name);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public String getAttributeValue(String name) throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(nav, name);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public String getAttributeValue(String name, String defaultValue) throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			String value = VTDUtils.getAttributeValue(nav, name);
			// The default applies only when the attribute is absent; a present but empty attribute
			// returns "".
			return value == null ? defaultValue : value;
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}	
	
	public void setAttributeValue(String name, String value) throws VTDException, IOException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			XMLModifier modifier = node.getEntity().getEntityModifier();
			// Escaping runs before the blank check, so whether a value counts as blank is judged
			// on the escaped text.
			value = GOTNode.escapeAttributeValue(value);
			recoverNode();
			synchronized(modifier) {
				if (VTDUtils.hasAttribute(nav, name)) {
					if (StringUtils.isNotBlank(value)) {
						modifier.updateToken(nav.getAttrVal(name), value);
					} else {
						AutoPilot pilot = new AutoPilot(nav);
						pilot.selectAttr(name);
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					if (StringUtils.isNotBlank(value)) {
						// Unlike the dedicated setters, no trailing space is appended after the
						// inserted attribute.
						modifier.insertAttribute(String.format(" %s=\"%s\"", name, value));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public Map<String, String> getAttributes() throws PilotException, NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			// Map keeps the attributes in document order.
			return VTDUtils.getAttributes(nav);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Called inside other methods' acquire/release span; it only repositions the cursor and leaves
	 * reading to the caller.
	 */
	protected void recoverNode() throws NavException {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			nav.recoverNode(this.propertyIndex);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	public String dumpFragment() {
		try {
			VTDNav nav = node.getEntity().acquireEntityNav();
			recoverNode();
			// Serialises just the property element, from its start tag to its end tag.
			return VTDUtils.dumpFragment(nav);
		} catch (IOException | NavException e) {
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}
	
	/**
	 * Serialising reads the shared navigator, so this can throw ERPException rather than return a
	 * plain label.
	 */
	@Override
	public String toString() {
		return dumpFragment();
	}
}
