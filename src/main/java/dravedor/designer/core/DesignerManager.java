/*
 * Wires the designer at startup by binding each service interface to one implementation instance
 * in ObjectContainer, group by group: GOT model, layers, helper services, the development
 * Database, the data dictionary, then solutions, solution plugins and solution extensions. The
 * Database is built from the dev data area named in DataArea.xml under the container directory.
 * Its DatabaseConfig has three callbacks that decide, per table, column and index name, whether
 * that item is ignored. The callbacks read LayerChainContext on each call, so which namespaces are
 * visible depends on the layer and solution current at read time, not at registration.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionDefinerV1Impl;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionFactoryImpl;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGeneratorImpl;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.extension.SolutionExtensionSerializerImpl;
import dravedor.designer.core.extension.SolutionExtensionSourcePacker;
import dravedor.designer.core.extension.SolutionExtensionSourcePackerImpl;
import dravedor.designer.core.extension.SourceBasedSolutionExtensionAuthorizationManagerImpl;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.designer.core.plugin.SolutionPluginDefinerImpl;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginFactoryImpl;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGeneratorImpl;
import dravedor.designer.core.plugin.SolutionPluginSignature;
import dravedor.designer.core.plugin.SolutionPluginSignatureImpl;
import dravedor.designer.core.plugin.SourceBasedSolutionPluginAuthorizationManagerImpl;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionFactoryImpl;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGeneratorImpl;
import dravedor.designer.core.solution.SolutionSignature;
import dravedor.designer.core.solution.SolutionSignatureImpl;
import dravedor.designer.core.solution.SourceBasedSolutionAuthorizationManagerImpl;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.EntityManagerImpl;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.services.CodeService;
import dravedor.designer.services.ComponentDataTypeService;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.KettleService;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.ModuleService;
import dravedor.designer.services.ResolverService;
import dravedor.designer.services.SVNService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.CodeServiceImpl;
import dravedor.designer.services.impl.ComponentDataTypeServiceImpl;
import dravedor.designer.services.impl.DatabaseServiceImpl;
import dravedor.designer.services.impl.GOTServiceImpl;
import dravedor.designer.services.impl.KettleServiceImpl;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.ModuleServiceImpl;
import dravedor.designer.services.impl.ResolverServiceImpl;
import dravedor.designer.services.impl.SVNServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseConfig;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Has only static methods and no state; every instance it creates lives on in ObjectContainer.
 */
class DesignerManager {

	/**
	 * The body is empty, so calling init registers nothing; registerObjects makes every binding.
	 */
	public static void init() {
	}
	
	/**
	 * Registration order matters wherever a constructor or a later step calls
	 * ObjectContainer.getInstance. DravedorEnvironment must already be registered before the
	 * DataArea.xml read below.
	 */
	public static void registerObjects() {
		// GOT#GOT对象模型相关实现类
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		ObjectContainer.registerInstance(EntityManager.class, new EntityManagerImpl());
		ObjectContainer.registerInstance(GOTIdGenerator.class, new GOTLayeredIdGeneratorImpl());
		ObjectContainer.registerInstance(GOTEntityLocator.class, new GOTEntityLocatorImpl());
		ObjectContainer.registerInstance(GOTEntityManager.class, new GOTEntityManagerForSolutionsImpl());
		ObjectContainer.registerInstance(GOTEntityAuthorizationManager.class,new GOTEntityAuthorizationManagerForSolutionsImpl());

		// GOTModel#获取GOT模型对象
		ObjectContainer.registerInstance(GOTLocator.class, new LayeredGOTLocatorImpl());
		
		ObjectContainer.registerInstance(LayerLevelManager.class, new LayerLevelManagerImpl());
		ObjectContainer.registerInstance(LayeredEntityManager.class, new LayeredEntityManagerImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		
		// core#提供对Layer的管理，加载解决方案和解决方案插件等
		ObjectContainer.registerInstance(LayerAuthorizationManager.class, new SourceBasedLayerAuthorizationManagerImpl());
		ObjectContainer.registerInstance(LayerFactory.class, new LayerFactoryImpl());
		ObjectContainer.registerInstance(LayerService.class, new LayerServiceImpl());
		ObjectContainer.registerInstance(LayerSerializer.class, new LayerSerializerImpl());
		ObjectContainer.registerInstance(LayerSourcePacker.class, new LayerSourcePackerImpl());
		
		// core#各种帮助工具类
		ObjectContainer.registerInstance(ComponentDataTypeService.class, new ComponentDataTypeServiceImpl());
		ObjectContainer.registerInstance(CodeService.class, new CodeServiceImpl());
		ObjectContainer.registerInstance(DatabaseService.class, new DatabaseServiceImpl());
		ObjectContainer.registerInstance(ResolverService.class, new ResolverServiceImpl());
		ObjectContainer.registerInstance(SVNService.class, new SVNServiceImpl());
		ObjectContainer.registerInstance(GOTService.class, new GOTServiceImpl());
		ObjectContainer.registerInstance(ModuleService.class, new ModuleServiceImpl());
		ObjectContainer.registerInstance(KettleService.class, new KettleServiceImpl());
		
		// The leading slash does not make the path absolute: java.io.File joins it under the
		// container directory, giving containerDir/WEB-INF/config/DataArea.xml.
		String configurationRelativePath = "/WEB-INF/config/DataArea.xml";
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), configurationRelativePath);
		Document configuration = FileUtils.readFileToDocument(file);
		// The XPath is relative to the root element: its general-configuration child, then the
		// property child whose name attribute matches. The property must exist, since
		// selectSingleNode returns null when nothing matches and getText on the next line would
		// then throw, leaving every later registration undone.
		Node node = configuration.getRootElement()
				.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']");
		// getText returns the element text untrimmed, so any surrounding whitespace in the file
		// reaches createDatabaseFromDataArea unchanged.
		String devDataArea = node.getText();
		// All three callbacks of this config share one naming rule: a $ in a name marks the end of
		// a namespace prefix, and names without one are never ignored.
		ObjectContainer.registerInstance(Database.class,
				DatabaseFactory.createDatabaseFromDataArea(devDataArea, new DatabaseConfig() {
					@Override
					public boolean ignoreReader(String tableName) {
						// A table name without a $ returns false. Otherwise the namespace is the
						// text before the first $ with underscores turned into dots, so
						// crm_sales$Order gives crm.sales, which is then compared with solution
						// and plugin names.
						if (!tableName.contains("$"))
							return false;

						String namespace = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
						// Read on each call, so the answer follows the layer that is current when
						// a table is read, not the one at registration.
						String currentLayerName = LayerChainContext.getCurrentLayer();

						// In app only tables of the current solution return false; any other
						// namespace falls through to true.
						if ("app".equals(currentLayerName)) {
							// 应用层允许读应用解决方案下的所有元素
							String currentSolution = LayerChainContext.getCurrentSolutionName();

							if (namespace.equals(currentSolution)) {
								return false;
							}
						} else if ("plg".equals(currentLayerName)) {
							// 扩展点层允许读应用解决方案、插件解决方案下的所有元素
							if (namespace.equals(LayerChainContext.getCurrentSolutionName())) {
								return false;
							}

							// In plg both the current solution's and the current plugin's
							// namespaces return false; any other namespace falls through to true.
							if (namespace.equals(LayerChainContext.getCurrentSolutionPluginName())) {
								return false;
							}
						} else if ("ext".equals(currentLayerName)) {
							// 扩展层允许读应用解决方案、当前解决方案引用的扩展点插件解决方案下的所有元素
							if (namespace.equals(LayerChainContext.getCurrentSolutionName())) {
								return false;
							}

							// In ext the plugin definitions of the current solution are fetched on
							// every call, and a namespace equal to any plugin's name returns
							// false; findFirst only tests that such a plugin exists.
							SolutionPluginDefinitionManager pluginManager = ObjectContainer
									.getInstance(SolutionPluginDefinitionManager.class);
							Optional<SolutionPluginDefinition> pluginOption = pluginManager
									.getSolutionPlugins(LayerChainContext.getCurrentSolutionName()).stream()
									.filter(plugin -> namespace.equals(plugin.getName())).findFirst();
							if (pluginOption.isPresent()) {
								return false;
							}
						} else {
							// Any other layer returns false for every table, and so does a null
							// current layer, since equals is called on the literals.
							return false;
						}

						// Reached only in app, plg or ext, when the namespace matched none of that
						// layer's allowed names.
						return true;
					}

					@Override
					public boolean ignoreReadColumn(String tableName, String columnName) {
						// Both names need a $ or the result is false, so a column without a
						// namespace prefix is never ignored here.
						if (!tableName.contains("$") || !columnName.contains("$"))
							return false;

						String tableNamespace = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
						String columnNamespace = columnName.substring(0, columnName.indexOf("$")).replace("_", ".");
						String currentLayerName = LayerChainContext.getCurrentLayer();

						// Only plg filters columns: false just when the table belongs to the
						// current solution and the column to the current plugin, true otherwise.
						// Example with solution crm and plugin crm.p: on table crm$Order, column
						// crm_p$Flag gives false, while column crm$Name gives true because crm
						// differs from crm.p.
						if ("plg".equals(currentLayerName)) {
							// 扩展点层允许读到应用解决方案、插件解决方案下的列
							if (tableNamespace.equals(LayerChainContext.getCurrentSolutionName())
									&& columnNamespace.equals(LayerChainContext.getCurrentSolutionPluginName())) {
								return false;
							}

							return true;
						}

						// Every layer other than plg returns false for columns.
						return false;
					}

					@Override
					public boolean ignoreReadIndex(String tableName, String indexName) {
						// The column rule applied to index names: both names need a $, and in plg
						// only an index of the current plugin on a table of the current solution
						// gives false.
						if (!tableName.contains("$") || !indexName.contains("$"))
							return false;

						String tableNamespace = tableName.substring(0, tableName.indexOf("$")).replace("_", ".");
						String indexNamespace = indexName.substring(0, indexName.indexOf("$")).replace("_", ".");
						String currentLayerName = LayerChainContext.getCurrentLayer();

						if ("plg".equals(currentLayerName)) {
							// 扩展点层允许读到应用解决方案、插件解决方案下的索引
							if (tableNamespace.equals(LayerChainContext.getCurrentSolutionName())
									&& indexNamespace.equals(LayerChainContext.getCurrentSolutionPluginName())) {
								return false;
							}

							return true;
						}

						// Outside plg no index returns true.
						return false;
					}

				}));

		// 数据字典服务类
		ObjectContainer.registerInstance(Datadictionary.class, new DesignerDatadictionaryImpl());

		// core#解决方案
		ObjectContainer.registerInstance(SolutionGOTIdGenerator.class, new SolutionGOTIdGeneratorImpl());
		// The solution group is registered after the Database and Datadictionary, so any of these
		// constructors that looks either of them up finds it.
		ObjectContainer.registerInstance(SolutionDefiner.class, new SolutionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionSignature.class, new SolutionSignatureImpl());
		ObjectContainer.registerInstance(SolutionFactory.class, new SolutionFactoryImpl());
		ObjectContainer.registerInstance(SolutionAuthorizationManager.class, new SourceBasedSolutionAuthorizationManagerImpl());
		ObjectContainer.registerInstance(SolutionService.class, new SolutionServiceImpl());
	
		// core#解决方案插件
		ObjectContainer.registerInstance(SolutionPluginGOTIdGenerator.class, new SolutionPluginGOTIdGeneratorImpl());
		// The plugin group has its own id generator, definer, signature, factory and authorization
		// manager, but no service is bound for it here.
		ObjectContainer.registerInstance(SolutionPluginDefiner.class, new SolutionPluginDefinerImpl());
		ObjectContainer.registerInstance(SolutionPluginSignature.class, new SolutionPluginSignatureImpl());
		ObjectContainer.registerInstance(SolutionPluginFactory.class, new SolutionPluginFactoryImpl());
		ObjectContainer.registerInstance(SolutionPluginAuthorizationManager.class, new SourceBasedSolutionPluginAuthorizationManagerImpl());

		// core#解决方案扩展
		ObjectContainer.registerInstance(SolutionExtensionGOTIdGenerator.class, new SolutionExtensionGOTIdGeneratorImpl());
		// The extension group adds a serializer and a source packer to its id generator, definer,
		// factory and authorization manager, and it is the last group bound.
		ObjectContainer.registerInstance(SolutionExtensionDefiner.class, new SolutionExtensionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionExtensionSerializer.class, new SolutionExtensionSerializerImpl());
		ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class, new SolutionExtensionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionExtensionFactory.class, new SolutionExtensionFactoryImpl());
		ObjectContainer.registerInstance(SolutionExtensionAuthorizationManager.class, new SourceBasedSolutionExtensionAuthorizationManagerImpl());
	}
}
