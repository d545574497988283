/*
 * Builds every GOT entity into an IEntity model, then walks each entity's nodes and, for node
 * types that have a matching checker class, collects reference problems and writes them as log
 * warnings. Checkers are found by reflection from the node type and cached per type. Each node
 * first gets the checker's whole-node check. Then each property's refentityid, refinnerid or
 * innerid reference is resolved against the full entity list or the same entity, and the result
 * becomes a ResultType.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.entity.EntityUtil;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.node.INodeReferenceUniformity;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * GOT模型全部实体的引用一致性检查
 */
public class RefEntityReferenceUniformityHelp {

	private static Logger log = Logger.getLogger(RefEntityReferenceUniformityHelp.class);

	// 节点类型-检查类
	private static Map<String, Optional<INodeReferenceUniformity>> checkers = new ConcurrentHashMap<>();

	/**
	 * 检查全部实体，问题记入日志
	 */
	public static void checkAll() {
		// All entities are built before any check, because a property may reference any entity in
		// the list.
		List<IEntity> entitys = new ArrayList<>();
		for (Element element : ObjectContainer.getInstance(GOTManager.class).getEntitys().values()) {
			entitys.add(EntityBuilder.getInstance().builder(element));
		}
		for (IEntity entity : entitys) {
			List<NodeReferenceResult> results = new ArrayList<>();
			for (Node node : entity.getNodes()) {
				// Node types with no usable checker class get null here and are skipped entirely,
				// including their property checks.
				INodeReferenceUniformity checker = getChecker(node.getNodeType());
				if (checker != null) {
					check(checker, node, entity, entitys, results);
				}
			}
			results.forEach(result -> log.warn(String.format("引用一致性：%s【%s】%s", entity.getEntityType(), entity.getEntityName(), result)));
		}
	}

	private static INodeReferenceUniformity getChecker(String nodeType) {
		// The failed-lookup case is cached as Optional.empty because ConcurrentHashMap cannot hold
		// null, so a type is tried by reflection only once. That case covers a missing class, a
		// class with no no-arg constructor, or one not implementing the interface. Example: node
		// type X loads X + NodeReferenceUniformity from the interface's package.
		return checkers.computeIfAbsent(nodeType, type -> {
			try {
				return Optional.of((INodeReferenceUniformity) Class
						.forName(INodeReferenceUniformity.class.getPackage().getName() + "." + type + "NodeReferenceUniformity")
						.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | ClassCastException e) {
				return Optional.empty();
			}
		}).orElse(null);
	}

	private static void check(INodeReferenceUniformity checker, Node node, IEntity entity, List<IEntity> entitys,
			List<NodeReferenceResult> results) {
		// If the whole-node check throws, the error is logged and the per-property checks below
		// still run.
		try {
			results.addAll(checker.checkNode(node, entitys));
		} catch (RuntimeException e) {
			log.warn(String.format("引用一致性检查错误：%s %s", entity.getId(), node.getIdentifier()), e);
		}
		for (Property property : node.getPropertys()) {
			String refEntityId = property.findAttributeValueByKey("refentityid");
			String refInnerId = property.findAttributeValueByKey("refinnerid");
			String innerId = property.findAttributeValueByKey("innerid");
			try {
				ResultType type;
				// refentityid takes precedence: a property that has both refentityid and innerid
				// is checked only against the other entity, and a property with none of the ids is
				// skipped by continue.
				if (StringUtils.isNotEmpty(refEntityId)) {
					IEntity refEntity = entitys.stream().filter(item -> refEntityId.equals(item.getId())).findFirst().orElse(null);
					if (refEntity == null) {
						type = ResultType.ReferenceEntityNonExistent;
					} else if (StringUtils.isNotEmpty(refInnerId)) {
						type = check(checker, node, property, EntityUtil.findNodeById(refInnerId, refEntity),
								ResultType.ReferenceEntityInnerNodeNonExistent, ResultType.ReferenceEntityInnerNodeTypeMismatching);
					} else {
						// Without refinnerid, the referenced entity's root node is compared, and a
						// missing root is reported as the entity not existing.
						type = check(checker, node, property, refEntity.findRootNode(), ResultType.ReferenceEntityNonExistent,
								ResultType.ReferenceEntityTypeMismatching);
					}
				} else if (StringUtils.isNotEmpty(innerId)) {
					type = check(checker, node, property, EntityUtil.findNodeById(innerId, entity),
							ResultType.ReferenceInnerNodeNonExistent, ResultType.ReferenceInnerNodeTypeMismatching);
				} else {
					continue;
				}
				if (type != null) {
					NodeReferenceResult result = new NodeReferenceResult(node.getId(), property.getName(), type);
					result.setReferenceEntityId(refEntityId);
					result.setReferenceEntityInnerId(refInnerId);
					result.setReferenceInnerId(innerId);
					result.setNodeType(node.getNodeType());
					result.setNodeName(node.getName());
					results.add(result);
				}
			} catch (RuntimeException e) {
				// An error in one property is logged and the loop moves on to the next property of
				// the same node.
				log.warn(String.format("引用一致性检查错误：%s %s %s", entity.getId(), node.getIdentifier(), property.getName()), e);
			}
		}
	}

	private static ResultType check(INodeReferenceUniformity checker, Node node, Property property, Node referenceNode,
			ResultType nonExistent, ResultType typeMismatching) {
		// A reference that resolves to no node is reported as nonExistent without calling the
		// checker.
		if (referenceNode == null) {
			return nonExistent;
		}
		// The checker's return code indexes this array. 0 gives null, so nothing is recorded. 1
		// gives the caller's type-mismatch value, and 2 to 4 give the value, string size and
		// decimal count mismatches. A code outside 0 to 4 throws, and the caller's catch logs it.
		return new ResultType[] { null, typeMismatching, ResultType.PropertyValueMismatching, ResultType.StringSizeMismatching,
				ResultType.NumOfDecimalsMismatching }[checker.referenceUniformityCheck(node, property, referenceNode)];
	}
}
