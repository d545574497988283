/*
 * Represents one element of an entity document by its token index in the entity's shared VTDNav.
 * Reads go through that nav, and edits are queued through it. Each method acquires the entity
 * lock, moves the cursor back to its own index with recoverNode, does its work and releases in
 * finally, so concurrent callers cannot move the cursor under each other. Navigation and XPath
 * methods return new GOTNode or NodeProperty objects wrapping the indexes they find. Setters and
 * the insert and remove methods only queue changes in the entity's XMLModifier, and these become
 * visible after EntityNode.applyModifier reparses.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GOTNode {
	/**
	 * The owning entity; for an EntityNode this is the node itself.
	 */
	private volatile EntityNode entity;
	/**
	 * Token index of this element in the entity's nav; recoverNode moves the cursor back to it.
	 */
	private int nodeIndex;
	// 修改重命名
	private boolean rename = false;
	// 原名
	private String origName;
	// 节点类型
	private String nodeType;
	
	/**
	 * Leaves the entity and index unset; EntityNode fills them in through setEntity and
	 * setNodeIndex.
	 */
	GOTNode() {
		
	}
	
	protected GOTNode(EntityNode entity, int nodeIndex) throws NavException {
		this.entity = entity;
		this.nodeIndex = nodeIndex;
		// Caches the element name at once; getNodeType takes the entity lock again, which the
		// reentrant lock allows for callers that already hold it.
		this.nodeType = getNodeType();
	}
	
	/**
	 * 获取节点所属实体
	 * 
	 * @return GOTEntity
	 */
	public EntityNode getEntity() {
		return this.entity;
	}
	
	/**
	 * 节点利用输入的实体作为实体句柄
	 * 
	 * @param entity 实体
	 */
	/*package*/ void setEntity(EntityNode entity) {
		this.entity = entity;
	}
	
	/**
	 * 设置节点索引
	 * 
	 * @param nodeIndex 节点索引
	 */
	/*package*/ void setNodeIndex(int nodeIndex) {
		this.nodeIndex = nodeIndex;
	}
	
	/**
	 * 节点名称是否修改
	 * 
	 * @return boolean
	 */
	public boolean hasRename() {
		return rename;
	}
	
	/**
	 * 获取原名称
	 * 
	 * @return
	 */
	public String getOrigName() {
		return origName;
	}
	
	/**
	 * 获得GOTNode的ElementName
	 * 首次查询后结果会被缓存
	 * @return
	 */
	public String getNodeType() {
		// A null cache means the name has not been read yet; once read, it is not refreshed, even
		// after applyModifier.
		if(this.nodeType == null) {
			try {
				VTDNav entityNav = this.entity.acquireEntityNav();
				this.recoverNode();
				// toString on an element's token index yields its tag name.
				this.nodeType = entityNav.toString(this.nodeIndex);
			} catch (NavException e) {
				throw new RuntimeException("获取节点类型异常", e);
			} finally {
				this.entity.releaseEntityNav();
			}
		}
		
		return this.nodeType;
	}
	
	/**
	 * 是否实体节点
	 * 
	 * @return
	 * @throws NavException
	 */
	public boolean isEntityNode() throws NavException {
		// Compares token indexes, so only the entity's own root element is the entity node.
		return this.nodeIndex == ((GOTNode) this.getEntity()).nodeIndex;
	}
	
	/**
	 * 获得GOTNode的Id
	 * Id是GOTNode非常重要的属性，一般唯一标识当前GOTNode
	 * @return
	 */
	public String getId() {
		try {
			this.entity.acquireEntityNav();
			this.recoverNode();
			// Any failure, checked or not, is rewrapped as a RuntimeException with the id message.
			return this.getAttributeValue("id");
		} catch(Exception e) {
			throw new RuntimeException("获取节点编号错误", e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得GOTNode的Name
	 * @return
	 */
	public String getName() {
		try {
			this.entity.acquireEntityNav();
			this.recoverNode();
			return this.getAttributeValue("name");
		} catch(NavException e) {
			throw new RuntimeException("获取节点名称错误", e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 设置GOTNode的Name
	 * 名称变化时记录原名称
	 * @param name 要修改的名称
	 * @throws VTDException
	 * @throws IOException
	 */
	public void setName(String name) throws VTDException, IOException {
		// Compares before writing so that origName records the value prior to the first change.
		if(!StringUtils.equals(this.getName(), name)) {
			// origName is captured only on the first real change. Renaming A to B stores A;
			// renaming back to A leaves origName as A and rename still true.
			if(!this.rename) {
				this.origName = this.getName();
			}
			this.rename = true;
		}
		// The name is written even when unchanged. As with setAttributeValue, a blank name removes
		// the attribute, and the change is only queued.
		this.setAttributeValue("name", name);
	}
	
	/**
	 * 获得GOTNode的CreatedLayer
	 * 
	 * @return String
	 */
	public String getCreatedLayer() throws NavException {
		try {
			this.entity.acquireEntityNav();
			this.recoverNode();
			return this.getAttributeValue("createdLayer");
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获取修改层编码
	 * 
	 * @return
	 * @throws NavException
	 */
	public String getModifiedLayer() throws NavException {
		try {
			this.entity.acquireEntityNav();
			this.recoverNode();
			return this.getAttributeValue("modifiedLayer");
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得当前GOTNode节点的父节点
	 */
	public GOTNode getParent() {
		VTDNav entityNav;
		try {
			entityNav = this.getEntity().acquireEntityNav();
			// 快速定位
			this.recoverNode();
			
			// 查找父节点
			if(!VTDUtils.toParent(entityNav)) {
				// Null when VTDUtils.toParent cannot move the cursor up.
				return null;
			}
			
			return new GOTNode(this.entity, entityNav.getCurrentIndex());
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "获取父节点错误", e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得当前节点的前兄弟节点
	 * 
	 * @return GOTNode
	 * @throws VTDException
	 */
	public GOTNode getPrevSiblingNode() throws VTDException {
		VTDNav entityNav;
		try {
			entityNav = this.getEntity().acquireEntityNav();
			// 快速定位
			this.recoverNode();
			
			// 到达同级前一个节点
			if(VTDUtils.toPrevSiblingElement(entityNav, this.getNodeType())) {
				// The sibling search is given this node's element name, and the new node wraps the
				// index where the cursor stopped.
				return new GOTNode(this.entity, entityNav.getCurrentIndex());
			} else {
				return null;
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得当前节点的后兄弟节点
	 * 
	 * @return GOTNode
	 * @throws VTDException
	 */
	public GOTNode getNextSiblingNode() throws VTDException {
		VTDNav entityNav;
		try {
			entityNav = this.getEntity().acquireEntityNav();
			// 快速定位
			this.recoverNode();
			
			// 到达同级后一个节点
			if(VTDUtils.toNextSiblingElement(entityNav, this.getNodeType())) {
				return new GOTNode(this.entity, entityNav.getCurrentIndex());
			} else {
				return null;
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获取当前节点子节点集合，采用广度优先遍历算法
	 * 
	 * @param recursive 递归下级子节点
	 * @return List<GOTNode>
	 * @throws VTDException
	 */
	public List<GOTNode> getChildNodeBFS(boolean recursive) throws VTDException {
		// Starts from this node; children named Properties are never included.
		return getChildNodeBFS(this, recursive);
	}
	
	/**
	 * 广度优先遍历获取子节点集合
	 * 
	 * @param node 节点
	 * @param recursive 是否递归
	 * @return List<GOTNode>
	 * @throws VTDException
	 */
	private List<GOTNode> getChildNodeBFS(GOTNode node, boolean recursive) throws VTDException {
		List<GOTNode> nodeList = new ArrayList<>();
		
		try {
			VTDNav entityNav = node.getEntity().acquireEntityNav();
			node.recoverNode();
			
			// First-level children are collected in document order, skipping every Properties
			// element; if Properties is the only child, the list comes back empty.
			if(VTDUtils.toFirstChildElement(entityNav)) {
				// 判断是否Properties节点
				if("Properties".equals(VTDUtils.getName(entityNav))) {
					// 向后移动，跳过Properties
					if(!VTDUtils.toNextSiblingElement(entityNav)) {
						// 移动无效直接返回空子节点集合
						return nodeList;
					}
				}
				do {
					// 排除Property子节点
					if(!"Properties".equals(VTDUtils.getName(entityNav))) {
						GOTNode childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
						nodeList.add(childNode);
					}
				} while(VTDUtils.toNextSiblingElement(entityNav));
				
				// Without recursion only the direct children are returned.
				if(!recursive) {
					return nodeList;
				}
				
				GOTNode childNode;
				// The list doubles as the breadth-first queue: count grows as grandchildren are
				// appended, so later iterations visit them. Example: children A and B, where A
				// holds C and B holds D; i=0 adds C (count 3), i=1 adds D (count 4), i=2 and i=3
				// add nothing, giving A, B, C, D.
				int count = nodeList.size();
				for(int i = 0; i < count; i++) {
					childNode = nodeList.get(i);
					// 还原
					childNode.recoverNode();
					if(VTDUtils.toFirstChildElement(entityNav)) {
						// 判断是否Properties节点
						if("Properties".equals(VTDUtils.getName(entityNav))) {
							// 向后移动，跳过Properties
							if(!VTDUtils.toNextSiblingElement(entityNav)) {
								// 移动无效
								continue;
							}
						}
						do {
							// 排除Property子节点
							if(!"Properties".equals(VTDUtils.getName(entityNav))) {
								childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
								nodeList.add(childNode);
							}
						} while(VTDUtils.toNextSiblingElement(entityNav));
						
						// The bound is refreshed only after appending; a node whose only child is
						// Properties adds nothing and leaves it unchanged.
						count = nodeList.size();
					}
				}
			}
		} finally {
			// Releases through this.entity, which is the same entity as node's because the public
			// overload passes this.
			this.entity.releaseEntityNav();
		}
		return nodeList;
	}
	
	/**
	 * 返回当前GOTNode中是否存在属性
	 * 
	 * @return boolean
	 * @throws NavException
	 */
	public boolean hasAttribute(String name) throws NavException {
		VTDNav entityNav;
		try {
			entityNav = this.entity.acquireEntityNav();
			
			// 快速定位到节点
			this.recoverNode();
			
			// 是否存在属性
			return VTDUtils.hasAttribute(entityNav, name);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得GOTNode属性值
	 * 
	 * @param name
	 * @return String
	 */
	public String getAttributeValue(String name) {
		VTDNav entityNav;
		try {
			entityNav = this.entity.acquireEntityNav();
			
			// 快速定位到节点
			this.recoverNode();
			
			// Reads the attribute of the element the cursor was just restored to.
			return VTDUtils.getAttributeValue(entityNav, name);
		} catch(NavException e) {
			throw new ERPException(String.format("获取【%s】属性值错误", name), e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/** The value escaped as XML attribute text, as the modifier writes it raw. */
	static String escapeAttributeValue(String value) {
		// replaceEach substitutes all four at once, so the &amp; it produces is not escaped again:
		// a<"b"& becomes a&lt;&quot;b&quot;&amp;. A null value stays null.
		return StringUtils.replaceEach(value, new String[] {"&", "<", ">", "\""}, new String[] {"&amp;", "&lt;", "&gt;", "&quot;"});
	}

	/**
	 * 设置当前GOTNode的属性值
	 * 
	 * @param name
	 * @param value
	 * @throws VTDException
	 * @throws IOException
	 */
	public void setAttributeValue(String name, String value) throws VTDException, IOException {
		try {
			// Edits go only to the shared modifier; getAttributeValue keeps returning the old
			// value until the entity's applyModifier reparses.
			VTDNav entityNav = this.entity.acquireEntityNav();
			XMLModifier modifier = this.entity.getEntityModifier();
			// Escaping never turns a blank value into a non-blank one or back, so the blank checks
			// below give the same result as they would for the raw value.
			value = escapeAttributeValue(value);
			
			// 快速定位到节点
			this.recoverNode();

			// 加锁，修改数据
			synchronized(modifier) {
				// Four cases: present and non-blank updates the value token; present and blank
				// removes the attribute; absent and non-blank inserts it into this element's start
				// tag; absent and blank does nothing. A null value counts as blank.
				if(VTDUtils.hasAttribute(entityNav, name)) {
					// 是否移除属性
					if(StringUtils.isNotBlank(value)) {
						// getAttrVal gives the index of the value token that updateToken replaces.
						modifier.updateToken(entityNav.getAttrVal(name), value);
					} else {
						AutoPilot pilot = new AutoPilot(entityNav);
						pilot.selectAttr(name);
						// 获取待移除属性名的索引
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else if(StringUtils.isNotBlank(value)) {
					// The escaped value is written with a leading space.
					modifier.insertAttribute(String.format(" %s=\"%s\"", name, value));
				}
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获取当前GOTNode的全部属性
	 * 
	 * @return
	 * @throws PilotException
	 * @throws NavException
	 */
	public Map<String, String> getAttributes() throws PilotException, NavException {
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			
			// 快速定位到节点
			this.recoverNode();
			
			// 获取属性
			return VTDUtils.getAttributes(entityNav);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 判断是否存在指定属性
	 * 
	 * @param propertyName
	 * @return boolean
	 * @throws VTDException
	 */
	public boolean hasProperty(String propertyName) throws VTDException {
		// The XPath is relative to this node, so only its own Properties block is searched, and on
		// a match the cursor is left on the Name element.
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			
			// 快速定位到节点
			this.recoverNode();
			
			// 选中性质节点
			return VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()='%s']", propertyName));
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得GOTNode性质列表
	 * 
	 * @return List<NodeProperty>
	 * @throws VTDException
	 */
	public List<NodeProperty> getPropertys() throws VTDException {
		List<NodeProperty> propertys = new ArrayList<>();
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			
			// 快速定位到节点
			this.recoverNode();
			
			// The cursor lands on the first Property; every following sibling element is then
			// wrapped as a NodeProperty of this node.
			if(VTDUtils.toXPathElement(entityNav, "Properties/Property")) {
				NodeProperty property;
				do {
					property = new NodeProperty(this, entityNav.getCurrentIndex());
					propertys.add(property);
				} while(VTDUtils.toNextSiblingElement(entityNav));
			}
			
			return propertys;
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获取指定名称性质
	 * 
	 * @param propertyName 属性名称
	 * @return NodeProperty
	 */
	public NodeProperty getProperty(String propertyName) {
		
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			// 性质
			NodeProperty property = null;
			// 快速定位到节点
			this.recoverNode();
			// 选中性质节点
			if(VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()='%s']/..", propertyName))) {
				property = new NodeProperty(this, entityNav.getCurrentIndex());
			}
			return property;
		} catch (VTDException e) {
			throw new ERPException(String.format("获取%s属性错误", propertyName), e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得GOTNode节点，通过XPath查询节点
	 * 通过XPath查询出来的节点一般是唯一的，如果不唯一，则抛出ERPException异常
	 * 
	 * @param xpath
	 * @return GOTNode
	 */
	public GOTNode selectSingleNode(String xpath) throws VTDException {
		// The outer acquire keeps the lock held across selectNodes and the size check; selectNodes
		// acquires and releases once more on its own.
		try {
			// 获取控制器
			this.entity.acquireEntityNav();
			// 选择节点
			List<GOTNode> selectNodes = this.selectNodes(xpath);
			// 如果节点不唯一，则抛出异常
			if(selectNodes.size() > 1) {
				throw new ERPException(String.format("xpath表达式【%s】选择的节点不唯一", xpath));
			}
			// No match gives null; exactly one match gives that node.
			return selectNodes.isEmpty() ? null : selectNodes.get(0);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得GOTNode节点，通过XPath查询节点
	 * 
	 * @param xpath
	 * @return
	 */
	public List<GOTNode> selectNodes(String xpath) {
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			
			List<GOTNode> nodes = new ArrayList<>();
			// The XPath is evaluated with this node as its context, so relative paths start here.
			this.recoverNode();
			
			AutoPilot pilot = new AutoPilot(entityNav);
			pilot.selectXPath(xpath);
			
			GOTNode node;
			int index = -1;
			// evalXPath returns each match's token index and -1 once exhausted; every match
			// becomes a new GOTNode.
			while((index = pilot.evalXPath()) != -1) {
				node = new GOTNode(this.entity, index);
				nodes.add(node);
			}
			pilot.resetXPath();
			return nodes;
		} catch(VTDException e) {
			throw new ERPException(String.format("选择节点错误：%s", xpath), e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 选择属性列表
	 * 
	 * @param xpath
	 * @return List<NodeProperty>
	 */
	public List<NodeProperty> selectPropertys(String xpath) {
		List<NodeProperty> propertys = new ArrayList<>();
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			this.recoverNode();
			
			AutoPilot pilot = new AutoPilot(entityNav);
			pilot.selectXPath(xpath);
			
			// 选择的性质序列
			int index = -1;
			while((index = pilot.evalXPath()) != -1) {
				// Each match must be a Property element; anything else aborts the whole call with
				// IllegalArgumentException.
				if("Property".equals(entityNav.toString(index))) {
					// 上移两级，到达性质所属节点
					if(!(entityNav.toElement(VTDNav.PARENT) && entityNav.toElement(VTDNav.PARENT))) {
						throw new ERPException("Property结构错误！");
					}
					
					// Two PARENT moves go from Property to Properties to the owning element; each
					// match gets its own owner GOTNode, even when several matches share one owner.
					GOTNode node = new GOTNode(this.entity, entityNav.getCurrentIndex());
					// Afterwards the cursor is put back on the Property, so the next evalXPath
					// continues from the match rather than from the owner two levels up.
					propertys.add(new NodeProperty(node, index));
				} else {
					throw new IllegalArgumentException(String.format("xpath错误，选择节点非Property节点：%s", xpath));
				}
				// 还原当前节点
				entityNav.recoverNode(index);
			}
			pilot.resetXPath();

			return propertys;
		} catch(NavException | XPathParseException | XPathEvalException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("选取节点属性异常：%s", xpath), e);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 插入同级元素标签
	 * 插入位置：节点的最外端紧接着的下一行
	 * 
	 * @param element 待插入的元素标签
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertAfterElement(String element) throws VTDException, IOException {
		try {
			// 获取控制器
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
		
			// 加锁，进入修改状态
			synchronized(modifier) {
				this.recoverNode();
				// Inserts right after this element's end tag as UTF-8 bytes. recoverNode runs
				// inside the modifier lock, so the cursor still points here when the insert
				// position is taken.
				modifier.insertAfterElement(element.getBytes("UTF-8"));
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 插入同级元素标签
	 * 插入位置：节点的最外端紧挨着的前面
	 * 
	 * @param element 待插入的元素标签
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertBeforeElement(String element) throws VTDException, IOException {
		try {
			// 获取控制器
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
		
			// 加锁，进入修改状态
			synchronized(modifier) {
				this.recoverNode();
				// Inserts right before this element's start tag.
				modifier.insertBeforeElement(element.getBytes("UTF-8"));
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 如果子节点中有Properties则插入该节点之后；否则在头部插入
	 * 
	 * @param element
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertAfterHead(String element) throws VTDException, IOException {
		try {
			// 获取控制器
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
		
			// 加锁，进入修改状态
			synchronized(modifier) {
				this.recoverNode();
				// When this moves the cursor onto a Properties child, the element goes after that
				// child; otherwise it goes right after this node's start tag. Either way, new
				// children land after Properties or first.
				if(VTDUtils.toFirstChildElement(entityNav, "Properties")) {
					modifier.insertAfterElement(element.getBytes("UTF-8"));
				} else {
					modifier.insertAfterHead(element.getBytes("UTF-8"));
				}
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 插入元素到节点尾部
	 * 
	 * @param element 待插入的元素标签
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertBeforeTail(String element) throws VTDException, IOException {
		try {
			this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
	
			synchronized(modifier) {
				this.recoverNode();
				// Inserts just before this element's end tag, making the element its last child.
				modifier.insertBeforeTail(element.getBytes("UTF-8"));
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}

	/**
	 * 移除GOTNode节点
	 * 
	 * @throws NavException
	 * @throws ModifyException
	 */
	public void remove() throws NavException, ModifyException {
		// The entity root is never removed; the call returns without error.
		if(isEntityNode()) {
			return;
		}
		
		try {
			VTDNav entityNav = this.getEntity().acquireEntityNav();
			XMLModifier modifier = this.getEntity().getEntityModifier();
			
			synchronized(modifier) {
				this.recoverNode();
				// getElementFragment packs this element's offset and length, and remove deletes
				// that span once the modifier is applied.
				modifier.remove(entityNav.getElementFragment());	
			}
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获取当前节点信息在实体内的XPATH路径
	 * 
	 * @return String
	 * @throws NavException
	 */
	public String getEntityXPath() throws NavException {
		// 如果当前节点为实体根节点，则直接返回 "."
		if(isEntityNode()) {
			// The root gets "." rather than an absolute path.
			return ".";
		}

		try {
			// 获取控制器
			VTDNav entityNav = this.getEntity().acquireEntityNav();
							
			// 快速定位到节点
			this.recoverNode();
			
			return this.getXPath(entityNav);
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 递归获取实体内容XPATH信息
	 * 
	 * @param nav
	 * @return String
	 * @throws NavException
	 */
	private synchronized String getXPath(VTDNav nav) throws NavException {
		StringBuffer pathBuf = new StringBuffer();
		// The tag name, id and name are read before the cursor moves up, because the recursive
		// call leaves it on an ancestor.
		String elementName = VTDUtils.getName(nav);
		String id = VTDUtils.getAttributeValue(nav, "id");
		String name = VTDUtils.getAttributeValue(nav, "name");
		
		// Recursing first puts the ancestor steps before this one, giving an absolute path from
		// the document root. Example: an Entity with id e1 holding a Field named f with no id
		// gives /Entity[@id='e1']/Field[@name='f'].
		if(VTDUtils.toParent(nav)) {
			pathBuf.append(this.getXPath(nav));
		}
		
		pathBuf.append("/").append(elementName);
		// id takes precedence over name; with neither, the step has no predicate.
		if(StringUtils.isNotBlank(id)) {
			pathBuf.append("[@id='").append(id).append("']");
		} else if(StringUtils.isNotBlank(name)) {
			pathBuf.append("[@name='").append(name).append("']");
		}
		
		return pathBuf.toString();
	}
	
	/**
	 * 将节点的XML内容
	 * 
	 * @return String
	 */
	public String asXML() {
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			
			try {
				// 快速定位到节点
				this.recoverNode();
				return VTDUtils.asXML(entityNav);	
			} catch (Exception e) {
				throw new RuntimeException("GOTNode转换为XML文本失败", e);
			} 
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 表示(offset, length) 所确定的XML 段，这是一个相对直接的方法。
	 * 
	 * @return String
	 */
	public String dumpFragment() {
		try {
			VTDNav entityNav = this.entity.acquireEntityNav();
			
			// 快速定位到节点
			this.recoverNode();
			
			return VTDUtils.dumpFragment(entityNav);
		} catch (IOException | NavException e) {
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
			this.entity.releaseEntityNav();
		}
	}
	
	/**
	 * 获得GOTNode自身的内容，不包括子节点
	 * <p>
	 * 实例如下：
	 * &lt;Class id="112121" name="元类" createdLayer="根节点"
	 *  modifiedLayer="根节点" InHeritedClass="entity"&gt;
	 * &lt;Properties&gt;
	 * 	&lt;Property innerid="211217" global="" custom="1" abbrval=""&gt;
	 * 		&lt;Name&gt;title&lt;/Name&gt;
	 * 		&lt;Value&gt;&lt;/Value&gt;
	 * 	&lt;/Property&gt;
	 * &lt;/Properties&gt;
	 * &lt;/Class&gt;
	 * <p>
	 * @return String
	 * @throws VTDException 
	 * @throws IOException 
	 */
	public synchronized String getNodeContent() throws VTDException, IOException {
		// 快速定位到节点
		this.recoverNode();
		
		// Builds a shallow copy of this element: its start tag with attributes plus the Properties
		// block, but no other child elements.
		String nodeType = this.getNodeType();
		StringBuilder nodeBuilder = new StringBuilder();
		nodeBuilder.append(String.format("<%s", nodeType));
		
		StringBuilder attrBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> attrIterator = this.getAttributes().entrySet().iterator();
		while(attrIterator.hasNext()) {
			Map.Entry<String, String> entry = attrIterator.next();
			// Values are written as getAttributes returns them, in the map's iteration order.
			attrBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
		}
		nodeBuilder.append(attrBuilder).append(">");
		
		StringBuilder propertiesBuilder = new StringBuilder();
		List<NodeProperty> propertys = this.getPropertys();
		// With no properties, the Properties element is left out entirely.
		if(propertys.size() > 0) {
			propertiesBuilder.append("<Properties>");
			for(NodeProperty property : propertys) {
				propertiesBuilder.append("<Property ");
				Iterator<Map.Entry<String, String>> iterator = property.getAttributes().entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					propertiesBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
				}
				propertiesBuilder.append(">");
				
				propertiesBuilder.append(String.format("<Name>%s</Name>", VTDUtils.escapeChar(property.getName())));
				// A null value is written as an empty Value element; Name and Value text pass
				// through VTDUtils.escapeChar.
				if(property.getValue() != null) {
					propertiesBuilder.append(String.format("<Value>%s</Value>", VTDUtils.escapeChar(property.getValue())));
				} else {
					propertiesBuilder.append("<Value />");
				}
				propertiesBuilder.append("</Property>");
			}
			propertiesBuilder.append("</Properties>");
		}

		nodeBuilder.append(propertiesBuilder);
		nodeBuilder.append(String.format("</%s>", nodeType));
		
		return nodeBuilder.toString();
	}
	
	/**
	 * 将实体的VTDNav还原到当前节点
	 * 
	 * @throws NavException
	 */
	protected void recoverNode() throws NavException {
		// Takes the nav without locking, so it relies on the caller already holding the entity
		// lock.
		VTDNav entityNav = this.entity.acquireEntityNav(false);
		entityNav.recoverNode(this.nodeIndex);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// 直接利用VTD的dumpFragment方法直接输出
		return dumpFragment();
	}
}
