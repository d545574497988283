/*
 * Compares two entities node by node, and two directories of entity files entity by entity,
 * producing EntityResult and NodeResult records. compareGOT matches entities across the
 * directories by id and calls compareEntity for each matched pair. compareEntity delegates to
 * compareNode, which matches nodes by identifier and reuses the inherited attribute and property
 * diffs. Codes follow the base-class scheme: 2 for items only in orig and 1 for items only in now,
 * plus 4 for a node whose parent identifier changed.
 */
package dravedor.designer.compare;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.result.AttributeResult;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.compare.result.Grade;
import dravedor.designer.compare.result.NodeResult;
import dravedor.designer.compare.result.PropertyResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EntityCompare extends AbstractCompare {

	@Override
	public EntityResult compareEntity(IEntity nowEntity, IEntity origEntity) {
		// The result is labelled with the now entity's id, name and type.
		EntityResult result = new EntityResult(nowEntity.getId(), nowEntity.getEntityName(),	nowEntity.getEntityType());
		result.setNodeResult(compareNode(nowEntity, origEntity));
		return result;
	}

	private List<NodeResult> compareNode(IEntity nowEntity, IEntity origEntity) {
		List<NodeResult> nodeResults = new ArrayList<NodeResult>();
		// 新增和修改
		for (Node origNode : origEntity.getNodes()) {
			Node nowNode = nowEntity.findNode(origNode.getIdentifier());
			// A node absent from now is reported only when its parent still exists there, so for a
			// removed subtree only its topmost node is listed.
			if (nowNode == null) {
				if (nowEntity.findNode(origNode.getParentIdentifier()) != null) {
					NodeResult nodeResult = new NodeResult(2, Grade.WARNING, origNode.getIdentifier(), origNode.getIdentifierType());
					nodeResults.add(nodeResult);
				}
			} else {
				// The parent check runs unless both parent identifiers are empty; for example,
				// orig parent "A_1" against now parent "B_2" gives a code 4 entry holding both
				// values.
				if (!StringUtils.isEmpty(origNode.getParentIdentifier()) || !StringUtils.isEmpty(nowNode.getParentIdentifier())) {
					// 原parentIdentifier为null，或当前parentIdentifier为null，或parentIdentifier不相等
					if ((origNode.getParentIdentifier() == null && nowNode.getParentIdentifier() != null)
							|| (origNode.getParentIdentifier() != null && nowNode.getParentIdentifier() == null)
							|| (!origNode.getParentIdentifier().equals(nowNode.getParentIdentifier()))) {
						NodeResult nodeResult = new NodeResult(4, Grade.WARNING, nowNode.getIdentifier(), nowNode.getIdentifierType());
						nodeResult.setOrigParentIdentifier(origNode.getParentIdentifier());
						nodeResult.setNowParentIdentifier(nowNode.getParentIdentifier());
						nodeResults.add(nodeResult);
					}
				}
				// Attribute and property diffs go into a separate NodeResult, so a node that both
				// moved and changed appears twice.
				List<AttributeResult> attributeResults = compareAttribute(nowNode.getAttributes(), origNode.getAttributes());
				List<PropertyResult> propertyResults = compareProperty(nowNode.getPropertys(), origNode.getPropertys());
				if (!attributeResults.isEmpty() || !propertyResults.isEmpty()) {
					NodeResult nodeResult = new NodeResult();
					nodeResult.setIdentifier(nowNode.getIdentifier());
					nodeResult.setIdentifierType(nowNode.getIdentifierType());
					nodeResult.addAttributeResults(attributeResults);
					nodeResult.addPropertyResult(propertyResults);
					nodeResults.add(nodeResult);
				}
			}
		}
		// 删除
		for (Node nowNode : nowEntity.getNodes()) {
			Node origNode = origEntity.findNode(nowNode.getIdentifier());
			// Every node present only in now is reported, without the parent check that code 2
			// applies.
			if (origNode == null) {
				NodeResult nodeResult = new NodeResult(1, Grade.WARNING, nowNode.getIdentifier(), nowNode.getIdentifierType());
				nodeResults.add(nodeResult);
			}
		}
		return nodeResults;
	}

	@Override
	public List<EntityResult> compareGOT(File nowGot, File origGot) {
		try {
			List<EntityResult> results = new ArrayList<EntityResult>();
			List<IEntity> nowEntitys = getEntities(nowGot);
			List<IEntity> origEntitys = getEntities(origGot);
			// Entities only in orig get result type 2 with no node diffs, while matched pairs get
			// a full compareEntity.
			for (IEntity origEntity : origEntitys) {
				IEntity nowEntity = findEntityById(origEntity.getId(), nowEntitys);
				if (nowEntity == null) {
					EntityResult entityResult = new EntityResult(origEntity.getId(), origEntity.getEntityName(), origEntity.getEntityType());
					entityResult.setResultType(2);
					results.add(entityResult);
				} else {
					results.add(compareEntity(nowEntity, origEntity));
				}
			}
			for (IEntity nowEntity : nowEntitys) {
				IEntity origEntity = findEntityById(nowEntity.getId(), origEntitys);
				if (origEntity == null) {
					EntityResult entityResult = new EntityResult(nowEntity.getId(), nowEntity.getEntityName(), nowEntity.getEntityType());
					entityResult.setResultType(1);
					results.add(entityResult);
				}
			}
			return results;
		} catch (IOException e) {
			throw new RuntimeException("比较失败：", e);
		}

	}

}
