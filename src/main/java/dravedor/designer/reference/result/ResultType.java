/*
 * Lists the kinds of finding a reference check can report, each with a display label. Nine kinds
 * have their own label; the other two show their constant name.
 */
package dravedor.designer.reference.result;

public enum ResultType {
	ReferenceEntityNonExistent, ReferenceEntityInnerNodeNonExistent, ReferenceInnerNodeNonExistent,
	ReferenceInnerNodeTypeMismatching, ReferenceEntityTypeMismatching, ReferenceEntityInnerNodeTypeMismatching,
	PropertyValueMismatching, StringSizeMismatching, NumOfDecimalsMismatching,
	LackNode, SpilthNode;
	
	public String getDescription() {
		// Each constant with a case gets a fixed label; LackNode and SpilthNode have no case.
		switch (this) {
		case ReferenceEntityNonExistent:
			return "关联实体不存在";
		case ReferenceEntityInnerNodeNonExistent:
			return "关联实体内部节点不存在";
		case ReferenceInnerNodeNonExistent:
			return "关联内部节点不存在";
		case ReferenceInnerNodeTypeMismatching:
			return "关联内部节点类型不匹配";
		case ReferenceEntityTypeMismatching:
			return "关联实体类型不匹配";
		case ReferenceEntityInnerNodeTypeMismatching:
			return "关联实体内部节点类型不匹配";
		case PropertyValueMismatching:
			return "属性值不匹配";
		case StringSizeMismatching:
			return "字符编辑框最大字符长度不匹配";
		case NumOfDecimalsMismatching:
			return "精度不匹配";
		// Reached only by LackNode and SpilthNode, which return their constant name as the label.
		default:
			return this.name();
		}
	}
}
