/*
 * Produces a signature string for a plugin definition element and tells whether a definition
 * element's signature holds.
 */
package dravedor.designer.core.plugin;

import org.dom4j.Element;

/**
 * 方案插件定义文件的数字签名
 */
public interface SolutionPluginSignature {
	String generateSignature(Element solutionPluginDefiner);

	boolean verifySignature(Element solutionPluginDefiner);
}
