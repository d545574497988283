/*
 * Wraps one parsed entity XML document as its root GOTNode, and owns the shared VTDNav cursor, the
 * XMLModifier bound to it and a reentrant lock. The static parse methods turn a file or a string
 * into bytes and build the node. Every GOTNode of the entity positions this one cursor, so readers
 * take the lock through acquireEntityNav and hand it back with releaseEntityNav. Edits wait in the
 * modifier and reach the document only when applyModifier writes them out and reparses.
 */
package dravedor.designer.got.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

public class EntityNode extends GOTNode {
	
	/**
	 * The single cursor shared by this entity and all of its GOTNodes; applyModifier replaces it
	 * with a freshly parsed nav.
	 */
	private VTDNav entityNav;
	/**
	 * 控制内存实体信息修改器
	 */
	private XMLModifier modifier;
	/**
	 * 内存实体信息是否修改
	 */
	private boolean modify = false;
	/**
	 * 内置锁，控制多线程循环修改同一个实体
	 */
	private ReentrantLock navLock = new ReentrantLock();
	
	/**
	 * The modifier is bound before any edit can be queued. setEntity must run before anything that
	 * calls getNodeType, because that method reads through the entity. The root token index makes
	 * this node the entity's own root element.
	 */
	public EntityNode(VTDNav entityNav) throws VTDException {
		this.entityNav = entityNav;
		modifier = new XMLModifier();
		modifier.bind(this.entityNav);
		this.setEntity(this);
		this.setNodeIndex(entityNav.getRootIndex());
	}
	
	/**
	 * 通过File方式解析实体
	 * @param entityFile
	 * @return GOTEntity
	 */
	public static EntityNode parse(File entityFile) {
		try {
			// Reads the whole file into memory; an IOException is rewrapped with the file's
			// absolute path.
			return parse(FileUtils.readFileToByteArray(entityFile));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取实体XML文件错误：%s", entityFile.getAbsolutePath()), e);
		}
	}
	
	/**
	 * 通过字符串解析GOTEntity
	 * @param entityXml
	 * @return GOTEntity
	 */
	public static EntityNode parse(String entityXml) {
		return parse(entityXml.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * 通过字节数组解析GOTEntity
	 * @param entityBytes 实体XML文件字节数组
	 * @return GOTEntity
	 */
	public static EntityNode parse(byte[] entityBytes) {
		try {
			VTDNav nav = VTDUtils.parseXML(entityBytes);
			return new EntityNode(nav);
		} catch (VTDException | IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析实体XML错误", e);
		}
	}
	
	/**
	 * 获取VTDNav控制器，<span style="cololor:red">请务必使用releaseEntityNav方法释放资源，因为多线程环境需要循环使用VTDNav</span>
	 * @return VTDNav
	 */
	public VTDNav acquireEntityNav() {
		return acquireEntityNav(true);
	}

	/**
	 * 获得内存实体的VTDNav控制器
	 * @param isLock 是否加锁
	 * @return VTDNav
	 */
	/*package*/ VTDNav acquireEntityNav(boolean isLock) {
		// 加锁
		if(isLock) {
			// ReentrantLock counts holds, so a thread that already holds the nav may acquire it
			// again, and each locking acquire needs its own release. Passing false returns the nav
			// without locking and is for callers that already hold it.
			this.navLock.lock();
		}
		
		return this.entityNav;
	}
	
	/**
	 * 释放内存实体的VTDNav控制器
	 */
	public void releaseEntityNav() {
		// 如果是本线程占有锁，则释放锁
		if(navLock.isHeldByCurrentThread()) {
			// Each call drops one hold. A thread holding nothing just returns instead of getting
			// IllegalMonitorStateException. Example: getId acquires (count 1), its
			// getAttributeValue acquires (2) and releases (1), and getId's finally releases (0).
			this.navLock.unlock();
		}
	}
	
	/**
	 * 获得实体修改器
	 * 
	 * @return XMLModifier
	 */
	synchronized XMLModifier getEntityModifier() {
		return this.modifier;
	}
	
	/**
	 * 应用内存中对实体的修改
	 * 
	 * @throws VTDException
	 * @throws IOException
	 */
	public void applyModifier() throws VTDException, IOException {
		// 阻断所有对内存实体的访问修改
		// navLock is taken first, as every nav user takes it before getEntityModifier's monitor.
		this.navLock.lock();
		try {
			synchronized (this.entityNav) {
				// 输出修改之后的实体内存，并重新解析为VTDNav控制器
				this.entityNav = this.modifier.outputAndReparse();
				// GOTNodes created before this call keep token indexes from the previous document;
				// only this root index is refreshed.
				this.setNodeIndex(this.entityNav.getRootIndex());
				// 重置修改器
				modifier.reset();
				modifier.bind(this.entityNav);
				
				// 标志内存影响修改
				this.modify = true;
			}
		} finally {
			this.navLock.unlock();
		}
	}
	
	/**
	 * 内存实体是否修改
	 * 调用applyModifier之后置为true
	 * @return boolean，true表示已经修改
	 */
	public boolean hasModify() {
		return modify;
	}
	
	/**
	 * 获得实体类型
	 * @return EntityType
	 */
	public EntityType getEntityType() {
		// Maps the root element name through EntityType.valueOf, so the name must match a constant
		// exactly.
		return EntityType.valueOf(getNodeType());
	}
	
	/**
	 * 根据id获取实体内的子节点
	 * 
	 * @param nodeId 子节点id
	 * @return GOTNode，不存在时返回null
	 */
	public GOTNode getChildNode(String nodeId) {
		try {
			VTDNav entityNav = acquireEntityNav();
			this.recoverNode();
			// Searches the whole entity from the root for the first element whose id attribute
			// equals nodeId; on success the cursor is left on that element.
			if(VTDUtils.toXPathElement(entityNav, String.format("//*[@id='%s']", nodeId))) {
				return new GOTNode(this, entityNav.getCurrentIndex());
			} else {
				return null;
			}
		} catch (NavException | XPathParseException | XPathEvalException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取实体【id=%s】子节点【id=%s】错误", getId(), nodeId), e);
		} finally {
			releaseEntityNav();
		}
	}
	
	@Override
	public EntityNode clone() {
		try {
			// The copy gets its own nav and a new modifier, so edits queued here but not yet
			// applied are not carried over, and its modify flag starts false.
			return new EntityNode(this.entityNav.cloneNav());
		} catch (VTDException e) {
			throw new ERPException("clone GOTEntity Error", e);
		}
	}
	
	public Element toElement() {
		// Serialises this root through asXML and parses the text with dom4j.
		return Dom4jUtils.parserElement(asXML());
	}
}
