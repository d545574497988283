/*
 * Turns a solution definition element into a signature string.
 */
package dravedor.designer.core.solution;

import org.dom4j.Element;

/**
 * 方案定义文件的数字签名
 */
public interface SolutionSignature {
	String generateSignature(Element solutionDefiner);
}
