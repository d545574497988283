/*
 * Holds one finding from a reference check on a design node: the node's inner id and property, the
 * kind of mismatch as a ResultType, and the referenced entity and inner node ids. The node type
 * and name are also kept. The class only stores these values and formats them in toString.
 */
package dravedor.designer.reference.result;

public class NodeReferenceResult {
	private String innerId;
	private String propertyName;
	private ResultType resultType;
	private String referenceEntityId;
	private String referenceEntityInnerId;
	private String referenceInnerId;
	private String nodeType;
	private String nodeName;

	/**
	 * Leaves every field null, so setResultType must be called before toString, which dereferences
	 * resultType.
	 */
	public NodeReferenceResult() {
	}

	/**
	 * Sets only the three identifying fields; the reference ids, nodeType and nodeName stay null
	 * until their setters run.
	 */
	public NodeReferenceResult(String innerId, String propertyName, ResultType resultType) {
		this.innerId = innerId;
		this.propertyName = propertyName;
		this.resultType = resultType;
	}

	public String getInnerId() {
		return innerId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setInnerId(String innerId) {
		this.innerId = innerId;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}

	public String getReferenceEntityId() {
		return referenceEntityId;
	}

	public void setReferenceEntityId(String referenceEntityId) {
		this.referenceEntityId = referenceEntityId;
	}

	public String getReferenceEntityInnerId() {
		return referenceEntityInnerId;
	}

	public void setReferenceEntityInnerId(String referenceEntityInnerId) {
		this.referenceEntityInnerId = referenceEntityInnerId;
	}

	public String getReferenceInnerId() {
		return referenceInnerId;
	}

	public void setReferenceInnerId(String referenceInnerId) {
		this.referenceInnerId = referenceInnerId;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public String toString() {
		// Starts with the type's description, then lists the five id fields inside full-width
		// brackets. nodeType and nodeName are left out, and unset fields print as "null".
		return resultType.getDescription()
		        + "【" + "innerId=" + innerId
		        + ", propertyName=" + propertyName
		        + ", referenceEntityId=" + referenceEntityId
		        + ", referenceEntityInnerId=" + referenceEntityInnerId
		        + ", referenceInnerId=" + referenceInnerId
		        + "】";
	}

}
