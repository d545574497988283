/*
 * Creates and removes solution plugins on disk for the designer. createSolutionPlugin validates
 * the request, then in a fixed order builds the model tree, seeds GOT.xml and Ids.xml, registers
 * the plugin definition, builds the binary and source trees with client-side JS config, and
 * generates the plugin's ApplicationPlugin.java. recycleSolutionPlugin checks the name and
 * permission, rolls back each table entity of the plugin, then deletes its binary, model, source
 * and compiled class directories. Every collaborator is fetched from ObjectContainer on each call,
 * and the class holds no state besides its logger. A failing step throws ERPException, and steps
 * already finished are left as they are.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SolutionPluginFactoryImpl implements SolutionPluginFactory {
    private static Logger log = Logger.getLogger(SolutionPluginFactoryImpl.class);

    @Override
    public void createSolutionPlugin(String solutionName, String solutionPluginName, String label, boolean bindObject, boolean bindIndustry) {
        log.info(String.format("开始创建方案插件：%s", solutionName));

        log.info("检查方案插件的合法性");
        checkSolutionPluginForCreate(solutionName, solutionPluginName);
        log.info("创建新方案插件的目录及子目录");
        createModelDirs(solutionName, solutionPluginName);
        log.info("在新创建方案插件的got子目录下生成GOT.xml文件");
        createGOTDefination(solutionName, solutionPluginName);
        log.info("在新创建方案插件的got子目录下生成Ids.xml文件");
        createIdDefination(solutionName, solutionPluginName);
        log.info(String.format("在新创建方案插件的根目录下生成方案插件定义文件%s", "ApplicationPlugin.xml"));
        createSolutionPluginDefination(solutionName, solutionPluginName, label, bindObject, bindIndustry);
        log.info("在binary目录下创建方案扩展包的目录及子目录");
        createBinaryDirs(solutionName, solutionPluginName);
        log.info("在源码目录下创建方案插件的目录及子目录");
        createSourceDirs(solutionName, solutionPluginName);
        log.info("在源代码目录下生成方案扩展包的实现类");
        createSolutionPluginClass(solutionName, solutionPluginName);

        log.info(String.format("成功创建方案插件：%s", solutionName));
    }

    /**
     * The checks run in this order: permission to create the name in the current layer, then the
     * solution exists, then it is deployed as Package, then the name is not blank, then no plugin
     * has that name, then no solution has that name. The first check that fails throws
     * ERPException and nothing is written. Because the permission check comes first, a blank name
     * still reaches canCreate before the blank check rejects it.
     */
    private void checkSolutionPluginForCreate(String solutionName, String pluginName) {
        if (!ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canCreate(pluginName)) {
            throw new ERPException(String.format("当前层为%s，无法创建名为%s的方案插件！", ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(), pluginName));
        }

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if (solutionDefinition == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s不存在，无法创建方案插件", solutionName));
        }

        if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s非二进制形式部署，不允许创建方案插件", solutionName));
        }

        if (StringUtils.isBlank(pluginName)) {
            throw new ERPException(ERPExceptionType.ERROR, "插件名称不允许为空");
        }
        if (ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(pluginName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("存在相同名称的方案插件：%s，无法创建方案插件", pluginName));
        }
        if (ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(pluginName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("存在相同名称的方案：%s，无法创建方案插件", pluginName));
        }
    }

    private void createModelDirs(String solutionName, String solutionPluginName) {
        SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);

        // Any existing model directory for this solution and plugin is deleted first, so files
        // left on disk from an earlier plugin of the same name do not carry over into the new one.
        removeModelDirs(solutionName, solutionPluginName);

        File modelDir = solutionPluginLocator.getSolutionPluginModelDir(solutionName, solutionPluginName);
        // mkdirs also creates missing parents and does nothing if the directory already exists.
        modelDir.mkdirs();

        File gotDir = solutionPluginLocator.getSolutionPluginGOTDir(solutionName, solutionPluginName);
        gotDir.mkdirs();

        // The data dictionary gets three subfolders: datatypes, enums and tables. The other GOT
        // subfolders sit directly under the GOT directory.
        File datadictionaryDir = new File(gotDir, "datadictionary");
        datadictionaryDir.mkdirs();

        File dataTypesDir = new File(datadictionaryDir, "datatypes");
        dataTypesDir.mkdirs();

        File enumsDir = new File(datadictionaryDir, "enums");
        enumsDir.mkdirs();

        File tablesDir = new File(datadictionaryDir, "tables");
        tablesDir.mkdirs();

        // Classes
        File classesDir = new File(gotDir, "classes");
        classesDir.mkdirs();

        // Forms
        File formsDir = new File(gotDir, "forms");
        formsDir.mkdirs();

        // MenuItems
        File menuItemsDir = new File(gotDir, "menuitems");
        menuItemsDir.mkdirs();

        // Menus
        File menusDir = new File(gotDir, "menus");
        menusDir.mkdirs();

        // Report
        File reportsDir = new File(gotDir, "reports");
        reportsDir.mkdirs();

        File resourceDir = solutionPluginLocator.getSolutionPluginResourceDir(solutionName, solutionPluginName);
        resourceDir.mkdirs();
    }

    private void createGOTDefination(String solutionName, String solutionPluginName) {
        // The template is looked up on the classpath through SolutionExtensionFactory's class and
        // is copied byte for byte, without any substitution.
        URL gotSrcUrl = SolutionExtensionFactory.class.getResource("/Template/GOT.xml");
        File gotDestFile = new File(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solutionName, solutionPluginName), "GOT.xml");

        // try-with-resources closes the resource stream. writeByteArrayToFile creates any missing
        // parent directories and overwrites an existing file. An IOException from reading or
        // writing is wrapped in ERPException.
        try (InputStream input = gotSrcUrl.openStream()) {
            byte[] bytes = IOUtils.toByteArray(input);
            FileUtils.writeByteArrayToFile(gotDestFile, bytes);
        } catch (IOException e) {
            throw new ERPException("为方案创建GOT.xml文件时出现错误！", e);
        }
    }

    private void createIdDefination(String solutionName, String solutionPluginName) {
        // Ids.xml is not copied. It is produced by applying Ids.xslt to the EMPTY.xml template and
        // written to this absolute path under the GOT directory.
        String idsPath = new File(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solutionName, solutionPluginName), "Ids.xml").getAbsolutePath();

        Map<String, Object> params = new HashMap<>();
        // These are the stylesheet parameters: Layer is fixed to "plg" and LayerLevel to 5 for
        // every plugin.
        params.put("Layer", "plg");
        params.put("LayerLevel", 5);

        XMLHelper.transform(SolutionExtensionFactory.class.getResource("/Xslt/Solution/Ids.xslt"), SolutionExtensionFactory.class.getResource("/Template/EMPTY.xml"), idsPath, params);
    }

    private void createSolutionPluginDefination(String solutionName, String solutionPluginName, String label, boolean bindObject, boolean bindIndustry) {
        SolutionPluginDefiner solutionPluginDefiner = ObjectContainer.getInstance(SolutionPluginDefiner.class);

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);

        List<SolutionPluginLayerDependency> layerDependencies = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // The walk starts from the layer named "ent", whatever the current layer is.
        LayerDefination layerDefination = layerDefinationManager.getLayer("ent");
        while (true) {
            SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
            // Only the "obj" layer (when bindObject is set) and the "iny" layer (when bindIndustry
            // is set) get their real namespace; every other layer gets "". For example, with
            // bindObject true and bindIndustry false, "obj" carries its namespace, while "iny" and
            // "ent" carry "".
            if ("obj".equals(layerDefination.getLayerName()) && bindObject) {
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            } else if ("iny".equals(layerDefination.getLayerName()) && bindIndustry) {
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            } else {
                layerDependency.setNamespace("");
            }

            // Name and version are copied from each visited layer, whichever namespace branch was
            // taken.
            layerDependency.setLayerName(layerDefination.getLayerName());
            layerDependency.setLayerVersion(layerDefination.getLayerVersion());

            layerDependencies.add(layerDependency);
            // The walk starts at the "ent" layer and follows getLowerLayer until it is null or the
            // "Dravedor_ERP_No_More_Layer" marker, adding one dependency per layer visited, the last
            // one included. If a lower layer name is not known to the manager, getLayer's result
            // is used on the next pass as it stands.
            if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer()) || layerDefination.getLowerLayer() == null) {
                break;
            } else {
                layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());
            }
        }

        File solutionPluginModelDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginModelDir(solutionName, solutionPluginName);

        // The plugin is registered under the solution name as stored in its definition, with a
        // fresh random UUID on every call, version "1.0", the caller's label and an empty list.
        // The directory passed is the parent of the model directory, not the model directory
        // itself.
        solutionPluginDefiner.defineSolutionPlugin(solutionDefinition.getSolutionName(), UUID.randomUUID().toString(), solutionPluginName, "1.0", label, Collections.emptyList(), solutionPluginModelDir.getParentFile());
    }

    private void createBinaryDirs(String solutionName, String solutionPluginName) {
        // This is the two-argument overload, which finds the binary directory through the locator.
        // The one-argument overload used by recycling reads the path from the plugin definition
        // instead.
        removeBinaryDirs(solutionName, solutionPluginName);

        // Binary

        ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginBinaryDir(solutionName, solutionPluginName).mkdirs();

        // The classes and lib directories are created separately from the binary directory. Their
        // locations come from the locator and may or may not lie under it.
        ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClassesDir(solutionName, solutionPluginName).mkdirs();
        ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginLibDir(solutionName, solutionPluginName).mkdirs();
    }

    private void createSourceDirs(String solutionName, String solutionPluginName) {
        // The whole source directory is wiped before it is rebuilt, which includes any
        // core/ApplicationPlugin.java from an earlier run.
        removeSourceDirs(solutionName, solutionPluginName);

        // Source
        File sourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionName, solutionPluginName);
        sourceDir.mkdirs();

        // Classes
        File classesDir = new File(sourceDir, "classes");
        classesDir.mkdirs();

        // A path with a slash creates nested folders in one call, because mkdirs builds the
        // intermediate "classes" level too. The same applies to "tables/base" below.
        File classesBaseDir = new File(sourceDir, "classes/base");
        classesBaseDir.mkdirs();

        // Core
        File coreDir = new File(sourceDir, "core");
        coreDir.mkdirs();

        // Data Types
        File dataTypesDir = new File(sourceDir, "datatypes");
        dataTypesDir.mkdirs();

        // Enums
        File enumsDir = new File(sourceDir, "enums");
        enumsDir.mkdirs();

        // Forms
        File formsDir = new File(sourceDir, "forms");
        formsDir.mkdirs();

        // Jobs
        File jobsDir = new File(sourceDir, "jobs");
        jobsDir.mkdirs();

        // Reports
        File reportsDir = new File(sourceDir, "reports");
        reportsDir.mkdirs();

        // Services
        File servicesDir = new File(sourceDir, "services");
        servicesDir.mkdirs();

        // Tables
        File tablesDir = new File(sourceDir, "tables");
        tablesDir.mkdirs();

        File tablesBaseDir = new File(sourceDir, "tables/base");
        tablesBaseDir.mkdirs();

        // Utils
        File utilDir = new File(sourceDir, "utils");
        utilDir.mkdirs();

        // Import
        File importsDir = new File(sourceDir, "imports");
        importsDir.mkdirs();

        // MenuItem
        File menuItemsDir = new File(sourceDir, "menuitems");
        menuItemsDir.mkdirs();

        // ClientSource
        this.createClientSourceDir(solutionName, solutionPluginName);
    }

    private void createClientSourceDir(String solutionName, String solutionPluginName) {
        log.info(String.format("创建%s层%s插件客户端源码目录", "plg", solutionPluginName));
        // The client source root and the client source directory are separate locator paths, and
        // both are created. The forms folder goes under the inner one.
        File clientSourceRootDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceRootDir(solutionName, solutionPluginName);
        clientSourceRootDir.mkdirs();
        File clientSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceDir(solutionName, solutionPluginName);
        clientSourceDir.mkdirs();

        File formsDir = new File(clientSourceDir, "forms");
        formsDir.mkdirs();

        log.info(String.format("创建%s层%s插件客户端源代码配置文件", "plg", solutionPluginName));
        try {
            // The config directory sits two levels above the client source root, under
            // cfgs/plg/<solution>/<plugin>. For example, with solution "crm" and plugin "crm.ext",
            // it is <grandparent>/cfgs/plg/crm/crm.ext.
            File configJSDir = new File(clientSourceRootDir.getParentFile().getParentFile(), String.format("cfgs/%s", "plg" + "/" + solutionName + "/" + solutionPluginName));
            // This check is redundant with mkdirs' own behaviour, but harmless: an existing
            // directory is reused as is.
            if (!configJSDir.exists()) {
                configJSDir.mkdirs();
            }

            File baseJsFile = new File(configJSDir, "base.js");
            // Each config file is first copied from the classpath template, then read back, has
            // its placeholders replaced, and is written over itself. String.replace swaps every
            // literal occurrence of a placeholder.
            FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/base.js"), baseJsFile);
            // With solution "crm" and plugin "crm.ext", the replacements are: packageJsDirName
            // becomes "plg/crm/crm.ext", packageJsFileName becomes "crm.ext.js", relattivePath
            // (spelled as the template spells it) becomes "/../..", and sourcePath becomes
            // "/crm/ext/layers/plg", since dots in the plugin name turn into slashes.
            FileUtils.write(baseJsFile, FileUtils.readFileToString(baseJsFile, "UTF-8").replace("${packageJsDirName}", String.format("%s/%s/%s", "plg", solutionName, solutionPluginName)).replace("${packageJsFileName}", solutionPluginName + ".js").replace("${relattivePath}", "/../..").replace("${sourcePath}", String.format("/%s/layers/%s", solutionPluginName.replace(".", "/"), "plg")), "utf-8");

            File defaultJSFile = new File(configJSDir, "defaults.js");
            FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/defaults.js"), defaultJSFile);
            // relativeSourceDir gets only the last path segment of the client source root, not its
            // full path. dist.js below gets the same two substitutions.
            FileUtils.write(defaultJSFile, FileUtils.readFileToString(defaultJSFile, "UTF-8").replace("${relativeSourceDir}", clientSourceRootDir.getName()).replace("${relattivePath}", "/../.."), "UTF-8");

            File distJSFile = new File(configJSDir, "dist.js");
            FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/dist.js"), distJSFile);
            FileUtils.write(distJSFile, FileUtils.readFileToString(distJSFile, "UTF-8").replace("${relativeSourceDir}", clientSourceRootDir.getName()).replace("${relattivePath}", "/../.."), "UTF-8");

            File indexJSFile = new File(clientSourceRootDir, "index.js");
            // index.js is written empty in the client source root, replacing any existing content.
            FileUtils.write(indexJSFile, "", "utf-8");
        } catch (IOException e) {
            throw new ERPException(String.format("创建%s层%s插件客户端源代码配置文件错误", "plg", solutionPluginName), e);
        }
    }

    private void createSolutionPluginClass(String solutionName, String solutionPluginName) {
        // The Java class is generated into core/ApplicationPlugin.java under the source directory,
        // so it depends on createSourceDirs having already run its wipe.
        final String solutionPluginClassPath = new File(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionName, solutionPluginName), "core/ApplicationPlugin.java").getAbsolutePath();

        Map<String, Object> params = new HashMap<>();
        // These are the stylesheet parameters: Layer "plg" and SolutionPlugin set to the plugin
        // name. The input document is the same EMPTY.xml template used for Ids.xml.
        params.put("Layer", "plg");
        params.put("SolutionPlugin", solutionPluginName);

        XMLHelper.transform(SolutionExtensionFactory.class.getResource("/Xslt/Solution/SolutionPlugin.xslt"), SolutionExtensionFactory.class.getResource("/Template/EMPTY.xml"), solutionPluginClassPath, params);
    }

    /**
     * This overload, like the other two-argument remove methods, resolves paths from the solution
     * and plugin names through the locator, so it works before any plugin definition exists.
     * deleteDirectory removes the tree recursively, and a missing directory is simply skipped.
     */
    private void removeModelDirs(String solutionName, String solutionPluginName) {
        SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);

        File solutionPluginModelDir = solutionPluginLocator.getSolutionPluginModelDir(solutionName, solutionPluginName);
        try {
            if (solutionPluginModelDir.exists()) {
                FileUtils.deleteDirectory(solutionPluginModelDir);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案%s插件的GOT模型根目录！", solutionName, solutionPluginName), e);
        }
    }

    /**
     * This removes only the binary directory from the locator. The classes and lib directories are
     * recreated by the caller right after.
     */
    private void removeBinaryDirs(String solutionName, String solutionPluginName) {
        SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);

        File binaryDir = solutionPluginLocator.getSolutionPluginBinaryDir(solutionName, solutionPluginName);
        try {
            if (binaryDir.exists()) {
                FileUtils.deleteDirectory(binaryDir);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案扩展包的Binary根目录！", solutionName), e);
        }
    }

    private void removeSourceDirs(String solutionName, String solutionPluginName) {
        SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);

        // This is the same source directory that createSourceDirs rebuilds, not the source root
        // used when recycling.
        File sourceDir = solutionPluginLocator.getSolutionPluginSourceDir(solutionName, solutionPluginName);
        try {
            if (sourceDir.exists()) {
                FileUtils.deleteDirectory(sourceDir);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案插件的Java源代码根目录！", solutionName), e);
        }
    }

    @Override
    public void recycleSolutionPlugin(String solutionPluginName) {
        log.info(String.format("开始销毁（回收）方案插件：%s", solutionPluginName));

        log.info("检查待回收方案插件的合法性");
        checkSolutionPluginForRecycle(solutionPluginName);
        log.info("处理Table，对方案插件中的所有Table进行回滚操作");
        rollbackTables(solutionPluginName);
        log.info("删除binary下该方案插件依赖的第三方Jar包");
        removeBinaryDirs(solutionPluginName);
        log.info("删除model目录下的方案插件模型目录及子目录");
        removeModelDirs(solutionPluginName);
        log.info("删除项目源码目录下的方案插件目录及子目录");
        removeSourceDirs(solutionPluginName);
        log.info("删除方案插件已编译出来的classes");
        removeClassDirs(solutionPluginName);

        log.info(String.format("成功销毁（回收）方案插件：%s", solutionPluginName));
    }

    private void checkSolutionPluginForRecycle(String solutionPluginName) {
        // Unlike creation, the blank check comes before the permission check here, and it throws
        // with type WARN rather than ERROR.
        if (StringUtils.isBlank(solutionPluginName)) {
            throw new ERPException(ERPExceptionType.WARN, "方案插件名称不能为空字符串！");
        }

        if (!ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canRecycle(solutionPluginName)) {
            throw new ERPException(String.format("不允许回收%s方案插件！", solutionPluginName));
        }
    }

    private void rollbackTables(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        // getSolutionPlugin's result is dereferenced without a check, so the plugin has to be
        // known to the definition manager.
        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

        Map<String, File> tableFiles = solutionPluginDefinition.getEntityFiles(EntityType.Table);
        // The logged count covers every entry in the map, including non-.xml files that the loop
        // skips.
        log.info(String.format("方案插件中有%s张Table需要进行回滚操作", tableFiles.size()));

        for (File table : tableFiles.values()) {
            if (table.getName().endsWith(".xml")) {
                // The table name is the file name cut at the first ".xml": "Customer.xml" gives
                // "Customer", and "A.xml.xml" gives "A". The id is then looked up by that name,
                // and the entity is loaded for a Delete operation.
                final String tableName = table.getName().substring(0, table.getName().indexOf(".xml"));
                String tableId = ObjectContainer.getInstance(GOTEntityManager.class).getEntityId(EntityType.Table, tableName);
                Entity tableEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Delete, EntityType.Table, tableId);
                log.info(String.format("对%s表进行回滚操作", tableName));
                // delete(true) returns its outcome as text, which is checked below rather than
                // through an exception.
                String result = tableEntity.delete(true);

                try {
                    // The result is wrapped in a Result root so that a plain string or a list of
                    // sibling elements both parse. A trimmed text starting with "false", or any
                    // Error child element, counts as a failure: "true" passes, while
                    // "<Error>x</Error>" gives one Error element and fails.
                    Element resultElement = DocumentHelper.parseText(String.format("<Result>%s</Result>", result)).getRootElement();
                    if (resultElement.getTextTrim().startsWith("false") || resultElement.elements("Error").size() > 0) {
                        // The first failing table stops the loop. Tables rolled back before it
                        // stay rolled back, and the later ones are not attempted.
                        throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result));
                    }
                } catch (DocumentException e) {
                    // Text that is not well-formed XML once wrapped is also treated as a failed
                    // rollback, and the raw result is kept in the message.
                    throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result), e);
                }
            } else {
                log.warn(String.format("%s不是合法的Table文件，跳过处理", table.getName()));
            }
        }
    }

    private void removeBinaryDirs(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

        // The binary path is the string stored in the plugin definition, not a locator path.
        File binaryDir = new File(solutionPluginDefinition.getPluginBinaryDir());
        try {
            if (binaryDir.exists()) {
                FileUtils.deleteDirectory(binaryDir);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案插件的Binary根目录！", solutionPluginName), e);
        }
    }

    private void removeModelDirs(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

        // The model path also comes from the stored definition, so it matches wherever the
        // definition says the model lives.
        File modelDir = new File(solutionPluginDefinition.getPluginModelDir());
        try {
            if (modelDir.exists()) {
                FileUtils.deleteDirectory(modelDir);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案插件的GOT模型根目录！", solutionPluginName), e);
        }
    }

    private void removeSourceDirs(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

        // This deletes the locator's source root directory for the solution named in the plugin's
        // definition. That is a different locator path from the source directory created and wiped
        // during creation.
        File sourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceRootDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName);
        try {
            if (sourceDir.exists()) {
                FileUtils.deleteDirectory(sourceDir);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案插件的Java源代码根目录！", solutionPluginName), e);
        }
    }

    private void removeClassDirs(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

        // The compiled classes directory is found through the same locator path that
        // createBinaryDirs created. It is removed last, after the binary directory.
        File classDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClassesDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName);
        try {
            if (classDir.exists()) {
                FileUtils.deleteDirectory(classDir);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案插件的class根目录！", solutionPluginName), e);
        }
    }
}
