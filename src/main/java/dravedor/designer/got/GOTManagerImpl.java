/*
 * Builds and holds an in-memory model of entity XML documents grouped by entity type, with an
 * index from entity name to id and a registry of which properties refer to which entities and
 * inner nodes. initialize() collects raw entity bytes layer by layer starting at "sys", then
 * overlays solution, plugin and extension definitions chosen by the current layer, always keyed by
 * entity id so a later source replaces an earlier one. Each collected document then goes through
 * addEntity, which checks ids and names and records references. postInitializing runs a
 * database-structure check and a reference-integrity check together, sets the state to Ready or
 * Fragile and releases the latch that checkReady waits on. Afterwards addEntity, updateEntity and
 * removeEntity keep the maps and the reference registry in step, but reference bookkeeping is
 * skipped while the state is Fragile.
 */
package dravedor.designer.got;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * GOT模型数据管理器
 */
public class GOTManagerImpl implements GOTManager {

	/**
	 * Lifecycle of the model. prepareInitializing sets Initializing, postInitializing ends in
	 * Ready or Fragile, and destroy sets Stopped, which is also the starting value. Fragile means
	 * a load or a check reported problems; the reference-maintenance methods return early in that
	 * state.
	 */
	private enum State {
		// 初始化
		Initializing,
		// 准备
		Ready,
		// 软安全模式
		Fragile,
		Stopped
	}

	private static Logger log = Logger.getLogger(GOTManager.class);
	// 当前状态
	private State state = State.Stopped;
	// 实体节点Map（entityType-[entityId-entityNode]）
	private volatile Map<EntityType, Map<String, EntityNode>> entitysMap = new ConcurrentHashMap<>();
	// 实体名称Id映射（entityType-[entityName-entityId]）
	private volatile Map<EntityType, Map<String, String>> entityNameIdMapping = new ConcurrentHashMap<>();
	// 实体属性引用
	private volatile Map<String, RefEntity> refEntities = new ConcurrentHashMap<>();
	// 初始化锁
	private CountDownLatch readyLatch;
	// 引用异常列表
	private List<RefErrorItemVO> refErrors = Collections.synchronizedList(new ArrayList<>());
	// 数据库一致性
	private List<Map<String, String>> modelDBConsistency;
	// 重复Id错误
	private Map<String, Map<String, String>> duplicateIdErrors = new ConcurrentHashMap<>();

	/**
	 * Rebuilds the whole model from scratch and replaces every map rather than reusing them. It is
	 * synchronized with destroy, so the two never interleave across threads. On failure the model
	 * is destroyed, postInitializing marks it Fragile, and the error is rethrown wrapped in
	 * ERPException.
	 */
	@Override
	public synchronized void initialize() {
		// 状态初始化
		if (this.state == State.Initializing) {
			// A call from Ready, Fragile or Stopped rebuilds the model; only a state still marked
			// Initializing is refused.
			throw new ERPException("GOT状态异常无法初始化：" + this.state);
		}
		// The state and a fresh latch are set before the maps are reset, so a checkReady caller
		// arriving from now on waits on the latch of this run.
		prepareInitializing();
		Throwable throwable = null;
		// 内存对象初始化
		entitysMap = new ConcurrentHashMap<>();
		// Every EntityType gets its own empty inner map, so later calls such as
		// entitysMap.get(type).containsKey do not meet a missing type key.
		EntityType.stream().forEach(item -> entitysMap.put(item, new ConcurrentHashMap<>()));
		entityNameIdMapping = new ConcurrentHashMap<>();
		EntityType.stream().forEach(item -> entityNameIdMapping.put(item, new ConcurrentHashMap<>()));
		// Recreated here because destroy() sets refEntities to null.
		refEntities = new ConcurrentHashMap<>();
		// A new list drops the reference errors of any earlier run, so postInitializing judges
		// only this load.
		refErrors = Collections.synchronizedList(new ArrayList<>());
		duplicateIdErrors = new ConcurrentHashMap<>();

		// Any Throwable thrown in this block, including a parse failure or a duplicate entity id,
		// leads to the catch below. The finally block always passes the outcome to
		// postInitializing.
		try {
			// 获取当前层所有实体信息
			Map<EntityType, Map<String, byte[]>> entityBytes = new ConcurrentHashMap<>();
			// 当前层名称
			String currentLayerName = LayerChainContext.getCurrentLayer();
			// The current layer name decides which solution sources are overlaid after the layer
			// walk.
			if (StringUtils.isBlank(currentLayerName)) {
				throw new ERPException("未设置当前层信息");
			}
			// The walk always starts at "sys" and follows getUpperLayer(). It stops on a blank
			// name, on "Dravedor_ERP_No_More_Layer", or on "app", "plg" or "ext"; those three are
			// loaded from solution definitions below.
			String layerName = "sys";
			// 收集层信息
			do {
				// Each step reads one layer definition. Because the walk goes from "sys" upward,
				// an upper layer's document replaces a lower layer's document with the same id.
				LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
						.getLayer(layerName);
				// Entity types are handled in parallel. Each lambda touches only its own type's
				// inner map, so creating that map with containsKey and put does not race with
				// other types.
				Arrays.asList(EntityType.values()).parallelStream().forEach(itemType -> {
					// 遍历每一种类型的实体
					if (!entityBytes.containsKey(itemType)) {
						entityBytes.put(itemType, new ConcurrentHashMap<>());
					}
					// 收集所有实体节点文本
					List<byte[]> entityByteList = layerDefination.getEntityBytes(itemType);
					for (byte[] entityByte : entityByteList) {
						EntityNode entityNode = EntityNode.parse(entityByte);
						// Keyed by the parsed entity id. For example, if "sys" and the next layer
						// both hold id X, the next layer's bytes are the ones kept. The do-while
						// runs at least once, so every type has an inner map before the solution
						// branches below call entityBytes.get.
						entityBytes.get(itemType).put(entityNode.getId(), entityByte);
					}
				});
				// 上一层名称
				layerName = layerDefination.getUpperLayer();
			} while (!StringUtils.isBlank(layerName)
					&& !"Dravedor_ERP_No_More_Layer".equals(layerName)
					&& !"app".equals(layerName) && !"plg".equals(layerName) && !"ext".equals(layerName));
			// 初始化插件
			if (ObjectContainer.getInstance(SolutionDefinitionManager.class).haveSolutions()) {
				// 当前层为应用层,直接将实体节点添加 到GOT模型
				if ("app".equals(currentLayerName)) {
					// 当前应用
					String currentSolution = LayerChainContext.getCurrentSolutionName();
					// In the application layer only the current solution's documents are overlaid,
					// replacing layer documents with the same id.
					SolutionDefinition solutionDefinition = ObjectContainer
							.getInstance(SolutionDefinitionManager.class).getSolution(currentSolution);
					// 收集所有实体节点文本
					EntityType.stream().forEach(itemType -> solutionDefinition
							.getEntityBytes(itemType).forEach(entityByte -> {
								EntityNode entityNode = EntityNode.parse(entityByte);
								// Replaces any layer document with the same id.
								entityBytes.get(itemType).put(entityNode.getId(), entityByte);
							}));
				} else if ("plg".equals(currentLayerName)) {
					// 当前应用
					SolutionDefinition solutionDefinition = ObjectContainer
							.getInstance(SolutionDefinitionManager.class)
							.getSolution(LayerChainContext.getCurrentSolutionName());
					// 当前插件
					SolutionPluginDefinition pluginDefinition = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugin(LayerChainContext.getCurrentSolutionPluginName());
					// 合并插件到应用模型
					for (EntityType entityType : EntityType.values()) {
						// 合并的应用实体
						Map<String, byte[]> entityMap = new ConcurrentHashMap<>();
						// 当前应用与实体
						solutionDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap
										.put(EntityNode.parse(entityByte).getId(), entityByte));
						// 插件扩展实体
						pluginDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap
										.put(EntityNode.parse(entityByte).getId(), entityByte));
						// Plugin solution entities are fragments that upgrade an existing entity.
						// The id must already be in entityMap, which by now holds the solution's
						// documents and then the plugin's own documents. The target is merged with
						// SolutionEntityCombiner, takes version, nextInnerId and modifiedLayer
						// from the fragment, and is stored back as XML under the same id.
						pluginDefinition.getSolutionEntityBytes(entityType).forEach(entityByte -> {
							Element pluginEntity;
							try {
								pluginEntity = DocumentHelper
										.parseText(new String(entityByte, StandardCharsets.UTF_8))
										.getRootElement();
							} catch (DocumentException ex) {
								// The plugin name and the raw text are put in the message; the
								// exception fails the whole initialize.
								throw new ERPException(String.format("解析插件%s实体错误：%s",
										pluginDefinition.getName(),
										new String(entityByte, StandardCharsets.UTF_8)), ex);
							}
							// 校验应用实体是否存在
							if (!entityMap.containsKey(pluginEntity.attributeValue("id"))) {
								// An upgrade whose target id is absent aborts the load instead of
								// being skipped.
								throw new ERPException(
										String.format("【%s】插件提升的应用实体【%s %s】在应用中不存在", pluginDefinition.getName(),
												entityType.name(), pluginEntity.attributeValue("id")));
							} else {
								Element solutionEntity;
								try {
									// The base is re-parsed from the bytes now in entityMap. If
									// two fragments target the same id, the second merges into the
									// result of the first.
									solutionEntity = DocumentHelper
											.parseText(new String(
													entityMap.get(pluginEntity.attributeValue("id")),
													StandardCharsets.UTF_8))
											.getRootElement();
								} catch (DocumentException ex) {
									throw new ERPException(
											String.format("解析应用%s实体错误：%s",
													solutionDefinition.getSolutionName(),
													new String(
															entityMap.get(
																	pluginEntity.attributeValue("id")),
															StandardCharsets.UTF_8)),
											ex);
								}
								// 合并实体
								ObjectContainer.getInstance(SolutionEntityCombiner.class)
										.combineEntity(solutionEntity, pluginEntity);
								// 更新版本
								solutionEntity.addAttribute("version",
										pluginEntity.attributeValue("version"));
								// 更新实体下一个InnerId
								solutionEntity.addAttribute("nextInnerId",
										pluginEntity.attributeValue("nextInnerId"));
								// These three attributes are set after combineEntity, so the
								// values from the fragment are the ones kept.
								solutionEntity.addAttribute("modifiedLayer",
										pluginEntity.attributeValue("modifiedLayer"));
								// 升级实体内容加入实体
								entityMap.put(pluginEntity.attributeValue("id"),
										solutionEntity.getDocument().asXML()
												.getBytes(StandardCharsets.UTF_8));
								// 若插件部署模式为源码,更新插件模型中应用实体
								if (pluginDefinition
										.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
									// 删除老实体
									File sourceEntity = new File(
											pluginDefinition.getPluginModelDir(),
											String.format("got/%s/%s.xml",
													GOTDom4jUtils.getEntityTypeRelativePath(entityType),
													pluginEntity.attributeValue("name")));
									// Only in Source deployment mode, the plugin's file for this
									// entity is replaced on disk with the merged XML. The old file
									// is found by the fragment's name and the new one is written
									// under the merged entity's name, so a rename moves the file.
									if (Files.exists(sourceEntity.toPath())) {
										try {
											// Delete failures become ERPException and abort
											// initialization.
											Files.delete(sourceEntity.toPath());
										} catch (IOException ex) {
											throw new ERPException(
													String.format("插件实体文件删除错误：%s",
															sourceEntity.getAbsolutePath()),
													ex);
										}
									}
									// 新增合并后实体
									File targetEntity = new File(
											pluginDefinition.getPluginModelDir(),
											String.format("got/%s/%s.xml",
													GOTDom4jUtils.getEntityTypeRelativePath(entityType),
													solutionEntity.attributeValue("name")));
									// Files.write creates the file or truncates an existing one.
									// It does not create missing parent directories, so a missing
									// got/<type> directory surfaces as an IOException.
									try {
										Files.write(targetEntity.toPath(), solutionEntity.getDocument()
												.asXML().getBytes(StandardCharsets.UTF_8));
									} catch (IOException ex) {
										throw new ERPException(
												String.format("插件实体文件写入错误：%s",
														targetEntity.getAbsolutePath()),
												ex);
									}
								}
							}
						});
						// 合并所有实体
						entityBytes.get(entityType).putAll(entityMap);
					}
				} else if ("ext".equals(currentLayerName)) {
					// 当前应用
					SolutionDefinition solutionDefinition = ObjectContainer
							.getInstance(SolutionDefinitionManager.class)
							.getSolution(LayerChainContext.getCurrentSolutionName());
					// 当前应用全部插件
					List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugins(solutionDefinition.getSolutionName());
					// 当前解决方案存在扩展
					SolutionExtensionDefinition extensionDefinition = ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class)
							.getSolutionExtension(LayerChainContext.getCurrentSolutionName());
					// 合并插件到应用模型
					for (EntityType entityType : EntityType.values()) {
						// 合并后的当前应用下实体
						Map<String, byte[]> entityMap = new ConcurrentHashMap<>();
						// 当前应用与实体
						solutionDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap
										.put(EntityNode.parse(entityByte).getId(), entityByte));
						// 遍历插件合拼实体
						for (SolutionPluginDefinition pluginDefinition : solutionPlugins) {
							// 插件扩展实体
							pluginDefinition.getEntityBytes(entityType)
									.forEach(entityByte -> entityMap
											.put(EntityNode.parse(entityByte).getId(), entityByte));
							// Plugins are applied in list order, so a later plugin's fragment
							// merges into what earlier plugins produced. This branch writes no
							// files; extension documents are put into entityMap after all plugins
							// and replace any same-id entry.
							pluginDefinition.getSolutionEntityBytes(entityType)
									.forEach(entityByte -> {
										Element pluginEntity;
										try {
											pluginEntity = DocumentHelper
													.parseText(
															new String(entityByte,
																	StandardCharsets.UTF_8))
													.getRootElement();
										} catch (DocumentException ex) {
											// Same failure handling as the plugin layer: the
											// plugin name and the raw text are put in the message.
											throw new ERPException(String.format("解析插件%s实体错误：%s",
													pluginDefinition.getName(),
													new String(entityByte, StandardCharsets.UTF_8)),
													ex);
										}
										// 校验应用实体是否存在
										if (!entityMap.containsKey(pluginEntity.attributeValue("id"))) {
											// A missing target id aborts the load.
											throw new ERPException(String.format(
													"【%s】插件提升的应用实体【%s %s】在应用中不存在", pluginDefinition.getName(),
													entityType.name(), pluginEntity.attributeValue("id")));
										} else {
											Element solutionEntity;
											try {
												// The base is re-parsed from the current entityMap
												// bytes, so upgrades from several plugins stack.
												solutionEntity = DocumentHelper
														.parseText(
																new String(
																		entityMap.get(pluginEntity
																				.attributeValue("id")),
																		StandardCharsets.UTF_8))
														.getRootElement();
											} catch (DocumentException ex) {
												// The solution name and the unparsable text are put
												// in the message.
												throw new ERPException(
														String.format("解析应用%s实体错误：%s",
																solutionDefinition.getSolutionName(),
																new String(
																		entityMap.get(
																				pluginEntity.attributeValue(
																						"id")),
																		StandardCharsets.UTF_8)),
														ex);
											}
											// 合并实体
											ObjectContainer.getInstance(SolutionEntityCombiner.class)
													.combineEntity(solutionEntity, pluginEntity);
											// 更新版本
											solutionEntity.addAttribute("version",
													pluginEntity.attributeValue("version"));
											// 更新实体下一个InnerId
											solutionEntity.addAttribute("nextInnerId",
													pluginEntity.attributeValue("nextInnerId"));
											// Copied after combineEntity so the fragment's values
											// are the ones kept.
											solutionEntity.addAttribute("modifiedLayer",
													pluginEntity.attributeValue("modifiedLayer"));
											// 升级实体内容加入实体
											entityMap.put(pluginEntity.attributeValue("id"),
													solutionEntity.getDocument()
															.asXML()
															.getBytes(StandardCharsets.UTF_8));
										}
									});
						}
						// 扩展包实体
						extensionDefinition.getEntityBytes(entityType)
								.forEach(entityByte -> entityMap
										.put(EntityNode.parse(entityByte).getId(), entityByte));
						// 合并所有实体
						entityBytes.get(entityType).putAll(entityMap);
					}
				} else {
					// 所有应用
					List<SolutionDefinition> solutions = ObjectContainer
							.getInstance(SolutionDefinitionManager.class).getSolutions();
					// Used for any current layer other than the three solution layers. Solutions
					// run in parallel and each finishes with putAll into entityBytes, so for an id
					// present in more than one solution the bytes kept depend on which solution
					// finishes last.
					solutions.parallelStream().forEach(itemSolution -> {
						// 收集应用实体节点文本
						for (EntityType itemType : EntityType.values()) {
							// 当前应用与插件的全部实体
							Map<String, byte[]> itemMap = new ConcurrentHashMap<>();
							// Within one solution the order is the solution's own documents, then
							// each plugin's documents and upgrades, then extension documents, with
							// later ones replacing earlier ones by id.
							itemSolution.getEntityBytes(itemType).forEach(itemBytes -> {
								EntityNode itemNode = EntityNode.parse(itemBytes);
								itemMap.put(itemNode.getId(), itemBytes);
							});
							// 合并应用下插件实体
							List<SolutionPluginDefinition> itemPlugins = ObjectContainer
									.getInstance(SolutionPluginDefinitionManager.class)
									.getSolutionPlugins(itemSolution.getSolutionName());
							// 遍历应用下所有插件
							for (SolutionPluginDefinition itemPlugin : itemPlugins) {
								// 插件扩展实体
								itemPlugin.getEntityBytes(itemType).forEach(itemBytes -> {
									// A plugin's own document replaces a solution document with
									// the same id.
									EntityNode itemNode = EntityNode.parse(itemBytes);
									itemMap.put(itemNode.getId(), itemBytes);
								});
								// 收集提升扩展实体
								itemPlugin.getSolutionEntityBytes(itemType).forEach(itemBytes -> {
									// Same upgrade rules as the plugin layer: the target must
									// exist in itemMap, and successive upgrades stack.
									Element pluginEntity;
									try {
										pluginEntity = DocumentHelper
												.parseText(
														new String(itemBytes, StandardCharsets.UTF_8))
												.getRootElement();
									} catch (DocumentException ex) {
										// The plugin name and the raw text are put in the message.
										throw new ERPException(String.format("解析插件%s实体错误：%s",
												itemPlugin.getName(),
												new String(itemBytes, StandardCharsets.UTF_8)), ex);
									}
									// 校验应用实体是否存在
									if (!itemMap.containsKey(pluginEntity.attributeValue("id"))) {
										// A missing target id aborts the load.
										throw new ERPException(String.format(
												"【%s】插件提升的应用实体【%s %s】在应用中不存在", itemPlugin.getName(),
												itemType.name(), pluginEntity.attributeValue("id")));
									} else {
										Element solutionEntity;
										try {
											// The base comes from the current itemMap bytes, so
											// upgrades from several plugins stack.
											solutionEntity = DocumentHelper
													.parseText(new String(
															itemMap.get(
																	pluginEntity.attributeValue("id")),
															StandardCharsets.UTF_8))
													.getRootElement();
										} catch (DocumentException ex) {
											// The solution name and the unparsable text are put in
											// the message.
											throw new ERPException(
													String.format("解析应用%s实体错误：%s",
															itemSolution.getSolutionName(),
															new String(itemMap.get(
																	pluginEntity.attributeValue("id")),
																	StandardCharsets.UTF_8)),
													ex);
										}
										// 合并实体
										ObjectContainer.getInstance(SolutionEntityCombiner.class)
												.combineEntity(solutionEntity, pluginEntity);
										// 更新版本
										solutionEntity.addAttribute("version",
												pluginEntity.attributeValue("version"));
										// 更新实体下一个InnerId
										solutionEntity.addAttribute("nextInnerId",
												pluginEntity.attributeValue("nextInnerId"));
										// Copied after combineEntity so the fragment's values are
										// the ones kept.
										solutionEntity.addAttribute("modifiedLayer",
												pluginEntity.attributeValue("modifiedLayer"));
										// 升级实体内容加入实体
										itemMap.put(pluginEntity.attributeValue("id"), solutionEntity
												.getDocument().asXML().getBytes(StandardCharsets.UTF_8));
									}
								});
							}
							// 处理当前应用的扩展
							SolutionExtensionDefinition itemExtension = ObjectContainer
									.getInstance(SolutionExtensionDefinitionManager.class)
									.getSolutionExtension(itemSolution.getSolutionName());
							// An extension is optional here; a null definition adds nothing.
							if (itemExtension != null) {
								// 收集所有扩展实体
								List<byte[]> extensionEntityByteList = itemExtension.getEntityBytes(
										itemType);
								// Extension documents are applied last and replace same-id entries
								// from the solution and its plugins.
								for (byte[] entityByte : extensionEntityByteList) {
									EntityNode entityNode = EntityNode.parse(entityByte);
									itemMap.put(entityNode.getId(), entityByte);
								}
							}
							// 合拼实体到模型
							entityBytes.get(itemType).putAll(itemMap);
						}
					});
				}
			}

			// 统计实体Xml大小
			AtomicLong xmlByteCount = new AtomicLong();
			// Sums the byte lengths of every collected document. AtomicLong keeps the total
			// correct under the parallel streams.
			entityBytes.entrySet().parallelStream()
					.forEach(entry -> entry.getValue().entrySet().parallelStream()
							.forEach(entityEntry -> xmlByteCount.addAndGet(entityEntry.getValue().length)));
			// Integer division truncates. For example, 524,288 bytes logs 512KB and 1,572,864
			// bytes logs 1MB.
			if (xmlByteCount.longValue() < 1024 * 1024) {
				log.info(
						String.format("Entity Xml Size %sKB", xmlByteCount.longValue() / 1024));
			} else {
				log.info(String.format("Entity Xml Size %sMB", xmlByteCount.longValue() / 1024 / 1024));
			}
			// Phase-one counts are collected documents per type, before any parsing into the
			// model.
			String msg = entityBytes.entrySet().stream().map(
					entry -> entry.getKey().name() + "：" + entry.getValue().size()).collect(
					Collectors.joining(","));
			// The statement after this log registers each document through addEntity in parallel
			// while the state is still Initializing. Duplicate inner ids and reference problems
			// are recorded, but a duplicate entity id or name still throws and fails the load.
			log.debug("阶段一：" + msg);
			// 实体信息初始化
			entityBytes.entrySet().parallelStream().forEach(entry -> entry.getValue().values()
					.parallelStream().forEach(this::addEntity));
		} catch (Throwable e) {
			// Kept so the finally block can tell postInitializing the load failed.
			throwable = e;
			// Empties the maps and sets Stopped. postInitializing then changes the state to
			// Fragile, so after a failed load the state is Fragile with empty maps and refEntities
			// set to null.
			destroy();
			throw new ERPException("GOT模型初始化错误", e);
		} finally {
			postInitializing(throwable);
		}
	}

	/**
	 * Must run before any map is replaced, so readers block on the new latch instead of seeing
	 * half-built maps.
	 */
	private void prepareInitializing() {
		this.state = State.Initializing;
		readyLatch = new CountDownLatch(1);
	}

	/**
	 * Finishes a load. On failure it only marks Fragile and releases waiters; on success it runs
	 * both checks and then chooses the final state. It is called from initialize's finally, so an
	 * exception thrown here leaves initialize.
	 */
	private void postInitializing(Throwable throwable) {
		// 初始化错误状态
		if (throwable != null) {
			// Validation is skipped after a failed load; the latch must still be released or
			// checkReady callers would wait forever.
			this.state = State.Fragile;
			readyLatch.countDown();
			return;
		}
		// Phase-two counts are of parsed, registered nodes. They can be lower than the phase-one
		// counts only if addEntity rejected documents, which would instead have failed the load.
		String summary = entitysMap.entrySet().stream().map(
				entry -> entry.getKey().name() + "：" + entry.getValue().size()).collect(
				Collectors.joining(", "));
		log.debug("阶段二：" + summary);
		try {
			// Both checks run as separate async tasks, and get() blocks until both finish. A
			// failure in either one surfaces as ExecutionException.
			CompletableFuture.allOf(
					CompletableFuture.runAsync(() -> {
						// GOT模型、数据库结构一致性校验
						List<Map<String, String>> structureDifferences = new ArrayList<>();
						// Each difference found is reported through onWorked.
						MergeDatabaseFactory.getInstance().validateGotDatabase(
								ObjectContainer.getInstance(Datadictionary.class),
								ObjectContainer.getInstance(Database.class),
								new ProgressMonitorAdapter() {
									@Override
									public void onWorked(String tableId, String tableName,
											String message) {
										// Each difference becomes a map with three keys: tableId,
										// tableName and description.
										Map structureDifference = new HashMap<>();
										structureDifference.put("tableId", tableId);
										structureDifference.put("tableName", tableName);
										structureDifference.put("description", message);
										structureDifferences.add(structureDifference);
									}

									@Override
									public void onException(Throwable e) {
										// A problem reported here is only logged; the callback
										// itself does not fail this task.
										log.error("校验got、database结构一致性错误", e);
									}

									@Override
									public void onComplete() {
										// Logs a single warning when at least one difference was
										// collected.
										if (structureDifferences.size() > 0) {
											log.warn("XML与数据库不一致");
										}
									}
								});
						// The difference list is published only after validateGotDatabase returns.
						// Until then modelDBConsistency keeps its previous value, which destroy()
						// may have set to null.
						modelDBConsistency = structureDifferences;
					}),
					CompletableFuture.runAsync(() -> {
						// GOT模型实体、内部节点属性引用完整性校验
						if (refEntities != null) {
							// Works on refEntities as filled by addEntity during the load, where
							// missing targets were allowed.
							log.debug("校验GOT关联引用");
							long timemillis = System.currentTimeMillis();
							// Each RefEntity holds every property pointing at one entity id, at
							// entity level or at an inner node of that entity.
							refEntities.values().parallelStream().forEach(refEntity -> {
								// The target entity was never loaded, so every entity-level
								// property and every inner-level property pointing at it gets an
								// error.
								if (refEntity.getEntityNode() == null) {
									refEntity.getRefEntityPropertyList().forEach(property -> {
										String errorMsg = String
												.format("实体节点属性【%s】关联节点【%s】不存在", property.getName(),
														refEntity.getEntityId());
										refErrors.add(new RefErrorItemVO(property, errorMsg));
									});
									refEntity.getRefInners().entrySet().forEach(
											entry -> entry.getValue().getRefInnerPropertyList()
													.forEach(property -> {
														GOTNode node = property.getGOTNode();
														EntityNode entity = node.getEntity();
														String errorMsg;
														// The identity test tells a property on the entity
														// root from one on an inner node, and the message is
														// chosen to match.
														if (entity == node) {
															errorMsg = String
																	.format("实体节点属性【%s】关联节点不存在",
																			property.getName());
														} else {
															errorMsg = String
																	.format("内部节点%s【%s %s】属性【%s】关联节点不存在",
																			node.getNodeType(),
																			node.getId(),
																			node.getName(),
																			property.getName());
														}
														refErrors
																.add(new RefErrorItemVO(property,
																		errorMsg));
													}));
								} else {
									// The target exists. An entity-level property's value must
									// equal the target's name, with one exception for component
									// DataTypes.
									EntityNode entityNode = refEntity.getEntityNode();
									refEntity.getRefEntityPropertyList().forEach(refEntityProperty -> {
										String propertyValue = refEntityProperty.getValue();
										if (!entityNode.getName().equals(propertyValue)) {
											// Accepts a "Type.Item" value. For example, a
											// component DataType named Color with value Color.Red
											// passes the prefix test because the part before the
											// last dot is Color; a DataTypeArrayItem named Red
											// must then exist.
											if (entityNode.getEntityType() == EntityType.DataType
													&& DravedorDataType.TypeComponent.getValue().equals(
															entityNode.getAttributeValue("type"))
													&& propertyValue.contains(".")
													&& propertyValue.substring(0, propertyValue.lastIndexOf("."))
													.equals(entityNode.getName())) {
												boolean match = entityNode.selectNodes(
														"./DataTypeArray/DataTypeArrayItem")
														.stream().anyMatch(arrayItemNode -> String
														.format("%s.%s", entityNode.getName(),
																arrayItemNode.getName())
														.equals(propertyValue));
												// The prefix matched but no array item has that
												// name.
												if (!match) {
													String errorMsg = String
															.format("实体节点属性【%s】关联维度项【%s】不存在",
																	refEntityProperty.getName(),
																	propertyValue);
													refErrors.add(new RefErrorItemVO(refEntityProperty,
															errorMsg));
												}
											} else {
												// Any other name mismatch.
												String errorMsg = String
														.format("实体节点【%s】属性值不匹配【%s  %s】", refEntityProperty.getName(),
																entityNode.getName(), propertyValue);
												refErrors.add(new RefErrorItemVO(refEntityProperty,
														errorMsg));
											}
										}
									});

									// Each entry is one referenced inner id of the target entity.
									refEntity.getRefInners().entrySet().forEach(entry -> {
										RefInner refInner = entry.getValue();
										GOTNode innerNode = refInner.getRefInnerNode();
										// The inner node is not found, so every property pointing
										// at it gets an error.
										if (innerNode == null) {
											refInner.getRefInnerPropertyList()
													.forEach(property -> {
														GOTNode node = property.getGOTNode();
														EntityNode entity = node.getEntity();
														String errorMsg;
														if (entity == node) {
															errorMsg = String
																	.format("实体节点属性【%s】关联节点不存在",
																			property.getName());
														} else {
															errorMsg = String
																	.format("内部节点%s【%s %s】属性【%s】关联节点不存在",
																			node.getNodeType(),
																			node.getId(),
																			node.getName(),
																			property.getName());
														}
														refErrors.add(
																new RefErrorItemVO(property, errorMsg));
													});
										} else {
											// The inner node exists, so each property value must
											// equal its name, except for component TableFields.
											refInner.getRefInnerPropertyList().forEach(property -> {
												String propertyValue = property.getValue();
												if (!innerNode.getName().equals(propertyValue)) {
													GOTNode node = property.getGOTNode();
													// For a component TableField, a value such as
													// Status.Open, whose prefix equals the field name
													// Status, is checked against the DataType the
													// field's Extends property points at.
													if ("TableField".equals(innerNode.getNodeType()) &&
															DravedorDataType.TypeComponent.getValue().equals(
																	innerNode.getAttributeValue("type")) &&
															propertyValue.contains(".") &&
															propertyValue
																	.substring(0, propertyValue.lastIndexOf("."))
																	.equals(innerNode.getName())) {
														// 检查属性是否在维度
														String extendsEntityId = innerNode.getProperty("Extends")
																.getRefEntityId();
														// Resolved through getEntityNode, so it depends on
														// LayeredGOTEntityManager knowing the id's type.
														EntityNode extendsEntity = getEntityNode(extendsEntityId);
														// The extended entity must exist, be a DataType and
														// have the component type; otherwise the item cannot
														// be checked.
														if (extendsEntity == null
																|| EntityType.DataType != extendsEntity.getEntityType()
																|| !DravedorDataType.TypeComponent.getValue()
																.equals(extendsEntity.getAttributeValue("type"))
														) {
															String errorMsg = String
																	.format("实体属性【%s】关联维度项【%s】不存在",
																			property.getName(),
																			propertyValue);
															refErrors.add(
																	new RefErrorItemVO(property, errorMsg));
														} else {
															// The candidate is built from the field name, not
															// the DataType name. With field Status and an item
															// named Open, it is Status.Open.
															boolean match = extendsEntity.selectNodes(
																	"./DataTypeArray/DataTypeArrayItem")
																	.stream().anyMatch(arrayItemNode -> String
																	.format("%s.%s", innerNode.getName(),
																			arrayItemNode.getName())
																	.equals(propertyValue));
															if (!match) {
																String errorMsg = String
																		.format("实体属性【%s】关联维度项【%s】不存在",
																				property.getName(),
																				propertyValue);
																refErrors.add(
																		new RefErrorItemVO(property, errorMsg));
															}
														}
													} else {
														// Any other name mismatch on an inner reference.
														String errorMsg = String
																.format("内部节点%s【%s %s】属性【%s】值不匹配【%s  %s】",
																		node.getNodeType(), node.getId(),
																		node.getName(), property.getName(),
																		innerNode.getName(), propertyValue);
														refErrors.add(
																new RefErrorItemVO(property, errorMsg));
													}
												}
											});
										}
									});

								}
							});
							// Elapsed time of the reference check alone.
							log.debug(String
									.format("校验GOT关联引用耗时：%s ms",
											System.currentTimeMillis() - timemillis));
						}
					})
			).get();
		} catch (InterruptedException | ExecutionException e) {
			// The state is set and the latch released before throwing, so waiters are not left
			// blocked when a check task fails.
			this.state = State.Fragile;
			readyLatch.countDown();
			throw new RuntimeException("GOT模型数据库结构校验或关联校验错误", e);
		}
		// 更新初始化状态
		if (refErrors.isEmpty()) {
			state = State.Ready;
		} else {
			state = State.Fragile;
		}
		// A null list counts as no differences.
		if (modelDBConsistency != null && !modelDBConsistency.isEmpty()) {
			state = State.Fragile;
		}
		// Filled by addEntity during the load when an entity had repeated inner ids.
		if (!duplicateIdErrors.isEmpty()) {
			state = State.Fragile;
		}
		// 初始化计数
		readyLatch.countDown();
	}

	/**
	 * Runs the same model-versus-database check as postInitializing on the async pool, but
	 * completes with the difference list instead of storing it in modelDBConsistency.
	 */
	private CompletableFuture<List<Map<String, String>>> asyncValidateGOTDBConsistency() {
		return CompletableFuture.supplyAsync(() -> {
			// GOT模型、数据库结构一致性校验
			List<Map<String, String>> structureDifferences = new ArrayList<>();
			// Differences are reported through onWorked.
			MergeDatabaseFactory.getInstance().validateGotDatabase(
					ObjectContainer.getInstance(Datadictionary.class),
					ObjectContainer.getInstance(Database.class),
					new ProgressMonitorAdapter() {
						@Override
						public void onWorked(String tableId, String tableName, String message) {
							// Each difference becomes a map with three keys: tableId, tableName
							// and description.
							Map structureDifference = new HashMap<>();
							structureDifference.put("tableId", tableId);
							structureDifference.put("tableName", tableName);
							structureDifference.put("description", message);
							structureDifferences.add(structureDifference);
						}

						@Override
						public void onException(Throwable e) {
							log.error("校验got、database结构一致性错误", e);
						}

						@Override
						public void onComplete() {
							if (structureDifferences.size() > 0) {
								log.warn("XML与数据库不一致");
							}
						}
					});
			// The list is returned once validateGotDatabase has returned.
			return structureDifferences;
		});
	}

	/**
	 * Also called from initialize's catch on the same thread, which the reentrant monitor allows.
	 * refErrors is left as it is and only replaced on the next initialize.
	 */
	@Override
	public synchronized void destroy() {
		// Stopping is idempotent. The per-type maps are emptied, so entity lookups after destroy
		// find nothing; refEntities becomes null, so reference lookups fail until initialize() runs
		// again.
		if (state == State.Stopped) {
			return;
		}
		entitysMap.values().forEach(Map::clear);
		entityNameIdMapping.values().forEach(Map::clear);
		// Duplicate-id reports belong to the load being discarded.
		duplicateIdErrors.clear();
		if (modelDBConsistency != null) {
			modelDBConsistency = null;
		}
		refEntities = null;
		// initialize then accepts a new load from this state.
		state = State.Stopped;
	}

	/**
	 * Blocks while a load is running, then reports whether the model ended Fragile. It throws when
	 * the model is Stopped.
	 */
	@Override
	public boolean hasSafeMode() {
		checkReady();
		return state == State.Fragile;
	}

	@Override
	public Map<String, Object> getErrors() {
		// Does not wait for readiness and returns the live collections, not copies. "db" is null
		// after destroy.
		Map<String, Object> errorMap = new HashMap<>();
		errorMap.put("ref", refErrors);
		errorMap.put("db", modelDBConsistency);
		errorMap.put("duplicateId", duplicateIdErrors);
		return errorMap;
	}

	@Override
	public EntityNode getEntityNode(String entityId) {
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityType(entityId);
		if (entityType != null) {
			return entitysMap.get(entityType).get(entityId);
		} else {
			return null;
		}
	}

	@Override
	public Element getEntity(String entityId) {
		Element element = null;
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityType(entityId);
		// An id whose type is unknown gives null, as in getEntityNode.
		if (entityType != null && entitysMap.get(entityType).containsKey(entityId)) {
			String xml = entitysMap.get(entityType).get(entityId).asXML();
			// Blank serialized XML is treated as absent.
			if (StringUtils.isNotBlank(xml)) {
				element = Dom4jUtils.parserElement(xml);
			} else {
				return null;
			}
		} else {
			return null;
		}
		return element;
	}

	@Override
	public EntityNode getEntityNodeByName(EntityType entityType, String entityName) {
		// 获取实体Id
		String entityId = entityNameIdMapping.get(entityType).get(entityName);
		return getEntityNode(entityId);
	}

	@Override
	public List<EntityNode> getEntityNodes(EntityType entityType) {
		// The result is an unmodifiable snapshot; entities added or removed later do not show in
		// it.
		return Collections.unmodifiableList(new ArrayList<>(entitysMap.get(entityType).values()));
	}

	@Override
	public Element getEntityByName(EntityType entityType, String entityName) {
		// 获取实体Id
		String entityId = entityNameIdMapping.get(entityType).get(entityName);
		Element element = null;
		if (StringUtils.isNotBlank(entityId) && entitysMap.get(entityType).containsKey(entityId)) {
			String xml = getEntityNode(entityId).asXML();
			if (StringUtils.isNotBlank(xml)) {
				element = Dom4jUtils.parserElement(xml);
			} else {
				return null;
			}
		} else {
			return null;
		}
		return element;
	}

	/**
	 * Fork/join parsing of XML strings into Elements keyed by each root's id attribute. Lists of
	 * 20 or fewer are parsed directly; larger lists split in halves. For example, 50 splits into
	 * 25 and 25, and each 25 splits into 12 and 13.
	 */
	class ParserEntityElementTask extends RecursiveTask<Map<String, Element>> {

		List<String> xmls = new ArrayList<>();

		ParserEntityElementTask(Collection<String> xmls) {
			// Copies the elements, so a child task does not work on a subList view of its parent's
			// list.
			this.xmls.addAll(xmls);
		}

		@Override
		protected Map<String, Element> compute() {
			if (xmls.size() <= 20) {
				Map<String, Element> entityElements = new HashMap<>();
				for (String xml : xmls) {
					Element element = Dom4jUtils.parserElement(xml);
					entityElements.put(element.attributeValue("id"), element);
				}
				return entityElements;
			} else {
				ParserEntityElementTask leftTask = new ParserEntityElementTask(
						xmls.subList(0, xmls.size() / 2));
				// Both halves are forked, then joined; entries from the right half replace
				// left-half entries with the same id.
				leftTask.fork();
				ParserEntityElementTask rightTask = new ParserEntityElementTask(
						xmls.subList(xmls.size() / 2, xmls.size()));
				rightTask.fork();
				Map<String, Element> entityElements = leftTask.join();
				entityElements.putAll(rightTask.join());
				return entityElements;
			}
		}
	}

	@Override
	public Map<String, Element> getEntitys(EntityType entityType) {
		Map<String, Element> entitys = new HashMap<>();
		List<String> xmls = new ArrayList<>();
		for (Iterator<Map.Entry<String, EntityNode>> iterator = entitysMap.get(entityType).entrySet().iterator(); iterator
				.hasNext(); ) {
			Map.Entry<String, EntityNode> entry = iterator.next();
			Element element = getEntity(entry.getKey());
			if (element != null) {
				entitys.put(entry.getKey(), element);
			} else {
				xmls.add(entry.getValue().asXML());
			}
		}
		// The task's map is merged in, keyed by each parsed root's id attribute.
		entitys.putAll(ExecutorServiceUtils
				.invoke(new ParserEntityElementTask(xmls))
		);
		return entitys;
	}
	
	@Override
	public Map<String, Element> getEntitys() {
		checkReady();
		Map<String, Element> entitys = new HashMap<>();
		EntityType.stream().forEach(entityType -> entitys.putAll(getEntitys(entityType)));
		return entitys;
	}
	
	@Override
	public EntityNode addEntity(String xml) {
		return addEntity(xml.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Parses the entity, checks for repeated inner ids, checks that its id and name are new,
	 * registers it and then records its outgoing references. Reference failures undo the
	 * registration.
	 */
	private EntityNode addEntity(byte[] entityByte) {
		EntityNode entityNode = EntityNode.parse(entityByte);
		// 校验重复Id
		Map<String, List<GOTNode>> duplicateNodes = entityNode.selectNodes(".//*[@id]").stream().collect(Collectors.groupingBy(node -> node.getId())).entrySet().stream().filter(entry -> entry.getValue().size() > 1).collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
		if (!duplicateNodes.isEmpty()) {
			// Outside a load, repeated inner ids reject the entity with a message listing each
			// clash. During a load they are recorded under the entity id and the entity is still
			// added.
			if (state != State.Initializing) {
				StringBuilder errorBuilder = new StringBuilder();
				duplicateNodes.entrySet().forEach(entry -> {
					errorBuilder.append(String.format("内部节点编号【%s】重复：", entry.getKey()));
					List<GOTNode> nodeList = entry.getValue();
					for (int i = 0; i < nodeList.size(); i++) {
						GOTNode node = nodeList.get(i);
						if (i > 0) {
							errorBuilder.append(", ");
						}
						errorBuilder.append(String.format("【type=%s, name=%s】", node.getNodeType(), node.getName()));
					}
					errorBuilder.append(System.lineSeparator());
				});
				throw new ERPException(ERPExceptionType.ERROR, errorBuilder.toString());
			} else {
				// Repeated inner ids become entity id mapped to (inner id mapped to the list of
				// clashing nodes, in the form Type【@name=X】 joined with commas).
				duplicateIdErrors.putIfAbsent(entityNode.getId(), new HashMap<>());
				duplicateNodes.entrySet().forEach(entry -> {
					StringBuilder messageBuilder = new StringBuilder();
					List<GOTNode> nodeList = entry.getValue();
					for (int i = 0; i < nodeList.size(); i++) {
						GOTNode node = nodeList.get(i);
						if (i > 0) {
							messageBuilder.append(", ");
						}
						messageBuilder.append(String.format("%s【@name=%s】", node.getNodeType(), node.getName()));
					}
					duplicateIdErrors.get(entityNode.getId()).put(entry.getKey(), messageBuilder.toString());
				});
			}
		}
		EntityType entityType = entityNode.getEntityType();
		// A repeated entity id throws even during a load, and then fails initialize.
		if (entitysMap.get(entityType).containsKey(entityNode.getId())) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s存在相同Id【%s】实体节点", entityNode.getNodeType(), entityNode.getId()));
		}
		// The name is taken in one step, so of two parallel adds with the same name one fails.
		if (entityNameIdMapping.get(entityType).putIfAbsent(entityNode.getName(), entityNode.getId()) != null) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s存在相同name【%s】实体节点", entityNode.getNodeType(), entityNode.getName()));
		}
		// The node is registered before its references are added; if addEntityRef throws, the
		// registration and the references already added are taken back.
		entitysMap.get(entityType).put(entityNode.getId(), entityNode);
		// 处理节点引用
		try {
			addEntityRef(entityNode);
		} catch (RuntimeException e) {
			// Undoes the registration in both maps; removeEntity(Element) then drops the
			// references this entity added and the refEntities record for this entity's own id.
			entitysMap.get(entityType).remove(entityNode.getId());
			entityNameIdMapping.get(entityType).remove(entityNode.getName());
			removeEntity(entityNode.toElement());
			throw e;
		}
		return entityNode;
	}
	
	@Override
	public EntityNode updateEntity(String currentEntityXml, String originalEntityXml) {
		// Both documents must carry the same id, and the entity must already be loaded.
		EntityNode currentEntityNode = EntityNode.parse(currentEntityXml);
		EntityNode originalEntityNode = EntityNode.parse(originalEntityXml);
		if (!currentEntityNode.getId().equals(originalEntityNode.getId())) {
			throw new ERPException(String.format("当前节点【%s】与原始节点【%s】不一致，无法更新",
					currentEntityNode.getId(), originalEntityNode.getId()));
		}
		EntityType entityType = currentEntityNode.getEntityType();
		if (!entitysMap.get(entityType).containsKey(currentEntityNode.getId())) {
			throw new ERPException(String.format("GOT模型中不存在节点【%s】,无法更新", currentEntityNode.getId()));
		}
		String nameId = entityNameIdMapping.get(entityType).get(currentEntityNode.getName());
		// Refuses a name already mapped to a different id of the same type.
		if (nameId != null && !nameId.equals(currentEntityNode.getId())) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s存在相同name【%s】实体节点", currentEntityNode.getNodeType(), currentEntityNode.getName()));
		}
		// The stored node is replaced by the newly parsed one.
		entitysMap.get(entityType).put(currentEntityNode.getId(), currentEntityNode);
		// The old name is dropped before the new name is registered, so a rename frees the old
		// name. As in addEntity, a clash with another entity's name is refused above.
		entityNameIdMapping.get(entityType).remove(originalEntityNode.getName());
		entityNameIdMapping.get(entityType).put(currentEntityNode.getName(), currentEntityNode.getId());
		// References are rebuilt from the two documents after the maps are updated.
		updateEntityRef(currentEntityNode.toElement(), originalEntityNode.toElement());
		return currentEntityNode;
	}
	
	@Override
	public void removeEntity(String entityId) {
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityType(entityId);
		Element entityElement = getEntity(entityId);
		if (entityElement != null) {
			entitysMap.get(entityType).remove(entityId);
			entityNameIdMapping.get(entityType).remove(entityElement.attributeValue("name"));
			removeEntity(entityElement);
		}
	}

	/**
	 * Only Ready and Fragile pass; any other state ends in ERPException. A caller that finds
	 * Initializing first blocks on readyLatch until postInitializing releases it, and an interrupt
	 * while waiting also becomes ERPException.
	 */
	private void checkReady() {
		if (state != State.Ready && state != State.Fragile) {
			if (state == State.Initializing) {
				try {
					readyLatch.await();
				} catch (InterruptedException e) {
					throw new ERPException("GOT模型不可用", e);
				}
			}
			throw new ERPException("GOT模型状态错误：" + state);
		}
	}

	@Override
	public RefEntity getRefEntity(String entityId) {
		return refEntities.get(entityId);
	}

	@Override
	public Collection<RefEntity> getRefEntities() {
		// A read-only view that still reflects later changes to refEntities.
		return Collections.unmodifiableCollection(refEntities.values());
	}

	@Override
	public boolean ifRefExists(String entityId) {
		RefEntity refEntity = getRefEntity(entityId);
		if (refEntity != null && refEntity.getRefEntityPropertyList().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void removeNotExistInner(Element entity) {
		// 安全模式无法移除引用
		if (state == State.Fragile) {
			return;
		}
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class)
				.getRefEntity(entity.attributeValue("id"));
		if (refEntity != null && refEntity.getRefInners().size() > 0) {
			ArrayList<String> list = new ArrayList<>();
			for (Iterator<String> it = refEntity.getRefInners().keySet().iterator(); it.hasNext(); ) {
				String innerId = it.next();
				RefInner refInner = refEntity.getRefInner(innerId);
				if (refInner == null) {
					list.add(innerId);
					continue;
				} else if (refInner.getRefInnerNode() == null) {
					list.add(innerId);
				} else {
					String xpath = String.format(".//*[@id='%s']", innerId);
					Node node = entity.selectSingleNode(xpath);
					if (node == null) {
						list.add(innerId);
					}
				}
				// Independently of whether the inner id is dropped, referring properties whose
				// node has no parent are removed from its list.
				List<NodeProperty> refElements = refInner.getRefInnerPropertyList();
				if (refElements != null) {
					ArrayList<NodeProperty> pList = new ArrayList<>();
					for (NodeProperty property : refElements) {
						GOTNode node = property.getGOTNode();
						GOTNode parent = node.getParent();
						if (parent == null) {
							pList.add(property);
						}
					}
					for (NodeProperty property : pList) {
						refInner.removeRefElement(property);
					}
				}
			}
			// Removal waits until iteration ends, so the key set being iterated is not changed
			// under the iterator.
			for (String innerId : list) {
				refEntity.removeRefInner(innerId);
			}
		}
	}

	/**
	 * Registers every Property with a refentityid attribute. During a load problems are recorded;
	 * otherwise addRef throws.
	 */
	private void addEntityRef(EntityNode entityNode) {
		// 安全模式无法添加引用
		if (state == State.Fragile) {
			return;
		}
		entityNode.selectPropertys(".//Property[@refentityid]").forEach(
				property -> addRef(property, false, refEntities));
	}

	/**
	 * First refreshes the id stored on this entity's RefEntity and the inner ids from their
	 * resolved nodes. It then removes the original document's references and adds the current
	 * document's, so references that did not change are not reported as duplicates.
	 */
	private void updateEntityRef(Element entity, Element orig) {
		// 安全模式无法修改引用
		if (state == State.Fragile) {
			return;
		}
		RefEntity refEntity = getRefEntity(entity.attributeValue("id"));
		if (refEntity != null) {
			refEntity.setEntityId(entity.attributeValue("id"));
			if (refEntity.getRefInners().size() > 0) {
				for (Iterator<Map.Entry<String, RefInner>> it = refEntity.getRefInners().entrySet()
						.iterator(); it.hasNext(); ) {
					Map.Entry<String, RefInner> entry = it.next();
					RefInner refInner = entry.getValue();
					GOTNode innerNode = refInner.getRefInnerNode();
					if (innerNode != null) {
						refInner.setRefInnerId(innerNode.getId());
					}
				}
			}
		}
		// 移除原始实体的引用后重新添加当前实体的引用
		EntityNode.parse(orig.asXML()).selectPropertys(".//Property[@refentityid]").forEach(
				property -> removeRef(property));
		addEntityRef(EntityNode.parse(entity.asXML()));
	}

	/**
	 * Unregisters every reference the given document makes, then drops the record of references
	 * pointing at this entity's own id.
	 */
	private void removeEntity(Element entity) {
		// 安全模式无法修改引用
		if (state == State.Fragile) {
			return;
		}
		// loop all property
		EntityNode.parse(entity.asXML()).selectPropertys(".//Property[@refentityid]").forEach(
				property -> removeRef(property));

		// remove from refEntities
		refEntities.remove(entity.attributeValue("id"));
	}

	/**
	 * Files the property under the target entity, and under the target inner node when refinnerid
	 * is set. A blank target, or a property already filed there, goes to recordError.
	 */
	private void addRef(NodeProperty property, boolean isInit,
			Map<String, RefEntity> refEntities) {
		// refentityid
		String refEntityId = property.getRefEntityId();
		if (StringUtils.isBlank(refEntityId)) {
			String errorInfo = "addRef error property miss refentityid"
					+ property.dumpFragment();
			recordError(isInit, property, errorInfo);
			return;
		}

		// model
		RefEntity refEntity = refEntities.get(refEntityId);
		// Double-checked creation under a lock on the map, so two threads adding references to the
		// same new target share one RefEntity.
		if (refEntity == null) {
			synchronized (refEntities) {
				refEntity = refEntities.get(refEntityId);
				if (refEntity == null) {
					refEntity = new RefEntity(refEntityId);
					refEntities.put(refEntityId, refEntity);
				}
			}
		}
		// 在准备状态检查关联实体节点是否存在
		if (state == State.Ready && refEntity.getEntityNode() == null) {
			throw new RuntimeException(
					String.format("属性%s关联实体节点%s不存在", property.getName(), refEntity.getEntityId()));

		}
		// Inner
		String refinnerId = property.getRefInnerId();
		if (StringUtils.isNotBlank(refinnerId)) {
			RefInner refInner = refEntity.getRefInner(refinnerId);
			if (refInner == null) {
				// Creation of inner records is serialized per target entity.
				synchronized (refEntity) {
					refInner = refEntity.getRefInner(refinnerId);
					if (refInner == null) {
						refInner = new RefInner(refEntity, refinnerId);
						// 在准备状态检查关联内部节点属性是否存在
						if (state == State.Ready && refInner.getRefInnerNode() == null) {
							throw new RuntimeException(String
									.format("属性%s关联实体内部节点不存在：entityId=%s, innerId=%s", property.getName(),
											property.getRefEntityId(), property.getRefInnerId()));
						}
						refEntity.putRefInner(refinnerId, refInner);
					}
				}
			}
			// Adding the same property twice is an error, not a no-op.
			if (refInner.containsRefElement(property)) {
				String errorInfo = String.format("addRef Inner error property duplicate：%s",
						GOTHelper.getPropertyPath(property));
				recordError(isInit, property, errorInfo);
			} else {
				refInner.addRefElement(property);
			}
		} else {
			if (refEntity.containsRefElement(property)) {
				EntityNode entityNode = property.getGOTNode().getEntity();
				String errorInfo = String.format("addRef error property duplicate: %s  %s  %s ",
						entityNode.getName(), entityNode.getId(), GOTHelper.getPropertyPath(property));
				recordError(isInit, property, errorInfo);
			} else {
				refEntity.addRefElement(property);
			}
		}
	}

	/**
	 * The reverse of addRef. A blank refentityid always throws. A missing RefEntity is warned
	 * about outside a load, an absent inner record is ignored silently, and an absent entity-level
	 * property is warned about with a stack trace.
	 */
	private void removeRef(NodeProperty property) {
		String refentityid = property.getRefEntityId();
		if (StringUtils.isBlank(refentityid)) {
			throw new RuntimeException(
					"addRef error property miss refentityid" + property.dumpFragment());
		}

		GOTNode node = property.getGOTNode();
		RefEntity refEntity = refEntities.get(refentityid);
		if (refEntity == null) {
			if (state != State.Initializing) {
				log.warn("removeRef error: " + node.getNodeType() + "," + node.getName()
						+ "," + refentityid);
			}
			return;
		}
		String refinnerid = property.getRefInnerId();
		if (StringUtils.isNotBlank(refinnerid)) {
			RefInner refInner = refEntity.getRefInner(refinnerid);
			if (refInner != null && refInner.containsRefElement(property)) {
				refInner.removeRefElement(property);
			}
		} else {
			if (!refEntity.containsRefElement(property)) {
				log.warn("removeRef error property not in list: " + node.getNodeType() + ","
						+ property.getName() + "," + refentityid, new Exception());
			} else {
				refEntity.removeRefElement(property);
			}
		}
	}

	/**
	 * The decision depends on the state. During Initializing the problem is logged and added to
	 * refErrors, which later makes the state Fragile; in any other state it is thrown.
	 */
	private void recordError(boolean isInit, NodeProperty property, String errorInfo) {
		if (state == State.Initializing) {
			log.error(errorInfo);
			refErrors.add(new RefErrorItemVO(property, errorInfo));
		} else {
			throw new RuntimeException(errorInfo);
		}
	}

	@Override
	public Document printRefEntitys() {
		Document doc = DocumentHelper.createDocument();
		Element eRefEntities = doc.addElement("refEntities");
		for (Iterator<String> iterator = refEntities.keySet().iterator(); iterator.hasNext(); ) {
			String entityId = iterator.next();
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class)
					.getRefEntity(entityId);
			Element eRefEntity = eRefEntities.addElement("refEntity");
			eRefEntity.addAttribute("entityId", entityId);
			if (refEntity != null) {
				Element eRefEntityElement = eRefEntity.addElement("element");
				if (refEntity.getEntityNode() == null) {
					// The literal text "null" marks a target entity that was never loaded.
					eRefEntityElement.addAttribute("entityId", "null");
				} else {
					eRefEntityElement.addAttribute("entityId", refEntity.getEntityNode().getId());
				}
				Element eRefEntityRefElement = eRefEntity.addElement("refElement");
				List<NodeProperty> refElements = refEntity.getRefEntityPropertyList();
				for (NodeProperty property : refElements) {
					Element eProperty = eRefEntityRefElement.addElement("property");
					// Each referring property is listed by its owning entity id, its node's id and
					// its property name.
					eProperty.addAttribute("entityId", property.getGOTNode().getEntity().getId());
					eProperty.addAttribute("innerId", property.getGOTNode().getId());
					eProperty.addAttribute("propertyName", property.getName());
				}
				if (refEntity.getRefInners().size() > 0) {
					Element eRefInners = eRefEntity.addElement("refInners");
					for (Iterator<String> it = refEntity.getRefInners().keySet().iterator(); it
							.hasNext(); ) {
						String innerId = it.next();
						RefInner refInner = refEntity.getRefInner(innerId);
						Element eRefInner = eRefInners.addElement("refInner");
						eRefInner.addAttribute("innerId", innerId);
						Element eRefInnerElement = eRefInner.addElement("element");
						// A dangling inner shows as "null", like an entity never loaded.
						if (refInner == null || refInner.getRefInnerNode() == null) {
							eRefInnerElement.addAttribute("id", "null");
						} else {
							eRefInnerElement.addAttribute("id", refInner.getRefInnerNode().getId());
						}
						Element eRefInnerRefElement = eRefInner.addElement("refElement");
						List<NodeProperty> innerRefElements = refInner.getRefInnerPropertyList();
						for (NodeProperty property : innerRefElements) {
							Element eProperty = eRefInnerRefElement.addElement("property");
							eProperty.addAttribute("entityId", property.getGOTNode().getEntity().getId());
							eProperty.addAttribute("innerId", property.getGOTNode().getId());
							eProperty.addAttribute("propertyName", property.getName());
						}
					}
				}
			}
		}
		return doc;
	}

}
