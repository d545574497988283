/*
 * Creates and recycles solutions on disk. createSolution checks the name, builds the model tree,
 * writes GOT.xml, Ids.xml and the solution definition, creates the lib and src trees, then
 * generates the Application class and the client script configs. recycleSolution checks
 * permission, deletes each table found in the solution's data dictionary through GOTEntityManager,
 * then removes the lib, model, source and compiled class directories. Directory locations come
 * from the SolutionLocator held in ObjectContainer, so both flows agree on where a solution's
 * folders live. The create steps run in a fixed order because later steps write into directories
 * that earlier steps create, and several of those steps delete existing folders first.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * SolutionFactory实现类
 * 
 */
public class SolutionFactoryImpl implements SolutionFactory {
    /**
     * 记录日志对象
     */
    private static Logger log = Logger.getLogger(SolutionFactoryImpl.class);

    /**
     * 创建方案
     * 
     * @param solutionName 方案名称
     * @param solutionLabel 方案标签
     * @param bindObject 是否栓定对象
     * @param bindIndustry 是否拴定行业
     */
    @Override
    public void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry) {
        log.info(String.format("开始创建方案：%s", solutionName));
        // The length limit is checked before anything else, so a 26-character name fails before
        // the authorization check and before any change on disk.
        if (solutionName.length() > 25)
            throw new ERPException("方案名称总长度不允许超过25位");
        // 检查方案的合法性
        log.info("检查方案的合法性");
        // This throws if the current layer may not create this solution, if the name is blank, or
        // if a solution of that name already exists, and it runs before any directory is touched.
        checkSolutionForCreate(solutionName);

        // 在项目的solutions目录下创建新方案的目录及子目录
        log.info("在项目的solutions目录下创建新方案的目录及子目录");
        // Must come before the GOT.xml and Ids.xml steps, which write into the got directory
        // created here.
        createModelDirs(solutionName);

        // 在新创建方案的got子目录下生成GOT.xml文件
        log.info("在新创建方案的got子目录下生成GOT.xml文件");
        createGOTDefination(solutionName);

        // 在新创建方案的got子目录下生成Ids.xml文件
        log.info("在新创建方案的got子目录下生成Ids.xml文件");
        createIdDefination(solutionName);

        // 在新创建方案的根目录下生成方案定义文件
        log.info(String.format("在新创建方案的根目录下生成方案定义文件%s", "Application.xml"));
        createSolutionDefination(solutionName, solutionLabel, bindObject, bindIndustry);

        // 在lib目录下创建方案的目录及子目录
        log.info("在lib目录下创建方案的目录及子目录");
        // Like the model step, the lib and src steps delete any existing directory first, so
        // running creation again for the same name starts from empty folders.
        createBinaryDirs(solutionName);

        // 在src目录下创建方案的目录及子目录
        log.info("在src目录下创建方案的目录及子目录");
        createSourceDirs(solutionName);

        // 在源代码目录下生成方案的实现类
        log.info("在源代码目录下生成方案的实现类");
        // Runs last because createSourceDirs deletes and recreates the src tree, which would
        // remove core/Application.java if it were generated earlier.
        createSolutionClass(solutionName);

        log.info(String.format("成功创建方案：%s", solutionName));
    }

    /**
     * 销毁（回收）方案
     * 
     * @param solutionName 方案名称
     */
    @Override
    public void recycleSolution(String solutionName) {
        log.info(String.format("开始销毁（回收）方案：%s", solutionName));
        // 检查方案的合法性
        log.info("检查待回收方案的合法性");
        // A blank name is rejected before the authorization check, and either failure stops
        // recycling before anything is deleted.
        checkSolutionForRecycle(solutionName);

        // 处理Table，对方案中的所有Table进行回滚操作
        log.info("处理Table，对方案中的所有Table进行回滚操作");
        // Must run before removeModelDirs, because the tables to roll back are found by listing
        // XML files in the model's got/datadictionary/tables folder, which is gone once the model
        // directory is deleted.
        rollbackTables(solutionName);

        // 删除lib下该方案依赖的第三方Jar
        log.info("删除lib下该方案依赖的第三方Jar包");
        removeBinaryDirs(solutionName);

        // 删除项目的solutions目录下的方案目录及子目录。
        log.info("删除项目的solutions目录下的方案目录及子目录");
        removeModelDirs(solutionName);

        // 删除项目src目录下的方案目录及子目录。
        log.info("删除项目src目录下的方案目录及子目录");
        removeSourceDirs(solutionName);

        // 删除方案已编译出来的classes
        log.info("删除方案已编译出来的classes");
        removeClassDirs(solutionName);

        log.info(String.format("成功销毁（回收）方案：%s", solutionName));
    }

    /**
     * 创建方案的目录及子目录
     * 
     * @param solutionName 方案名称
     */
    private void createModelDirs(String solutionName) {
        // Removing the model directory first means leftovers from an earlier solution of the same
        // name do not survive into the new tree.
        SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
        // 先删除已经存在的方案目录及子目录
        removeModelDirs(solutionName);
        // 创建方案根目录
        File solutionDir = solutionLocator.getSolutionModelDir(solutionName);
        solutionDir.mkdirs();

        // 创建方案的GOT文件目录
        File gotDir = solutionLocator.getSolutionGOTDir(solutionName);
        gotDir.mkdirs();

        // 创建方案的GOT文件下的datadictionary目录
        File datadictionaryDir = new File(gotDir, "datadictionary");
        // The tables subfolder created below is the folder that rollbackTables later scans for
        // table XML files.
        datadictionaryDir.mkdirs();
        // 创建方案的GOT文件下的datadictionary/datatypes目录
        new File(datadictionaryDir, "datatypes").mkdirs();
        // 创建方案的GOT文件下的datadictionary/enums目录
        new File(datadictionaryDir, "enums").mkdirs();
        // 创建方案的GOT文件下的datadictionary/maps目录
        new File(datadictionaryDir, "maps").mkdirs();
        // 创建方案的GOT文件下的datadictionary/tables目录
        new File(datadictionaryDir, "tables").mkdirs();

        // 创建方案的GOT文件下的classes目录
        File classesDir = new File(gotDir, "classes");
        classesDir.mkdirs();

        // 创建方案的GOT文件下的forms目录
        File formsDir = new File(gotDir, "forms");
        formsDir.mkdirs();

        // 创建方案的GOT文件下的menuitems目录
        File menuitemsDir = new File(gotDir, "menuitems");
        menuitemsDir.mkdirs();

        // 创建方案的GOT文件下的menus目录
        File menusDir = new File(gotDir, "menus");
        menusDir.mkdirs();

        // 创建方案的GOT文件下的queries目录
        File queriesDir = new File(gotDir, "queries");
        queriesDir.mkdirs();

        // 创建方案的GOT文件下的reports目录
        File reportsDir = new File(gotDir, "reports");
        reportsDir.mkdirs();

        // 创建方案的资源目录
        File resourceDir = solutionLocator.getSolutionResourceDir(solutionName);
        resourceDir.mkdirs();

    }

    /**
     * 生产方案的GOT文件
     * 
     * @param solutionName 方案名称
     */
    private void createGOTDefination(String solutionName) {
        // 准备GOT文件
        URL gotSrcUrl = SolutionFactory.class.getResource("/Template/GOT.xml");
        // 拷贝到目的目录，并重命名
        File gotDestFile = new File(ObjectContainer
                .getInstance(SolutionLocator.class).getSolutionGOTDir(
                        solutionName), "GOT.xml");
        // The template is read fully into memory and written to got/GOT.xml. Try-with-resources
        // closes the stream, and any IOException is rethrown as ERPException, so creation stops at
        // this step.
        try (InputStream input = gotSrcUrl.openStream()) {
            byte[] bytes = IOUtils.toByteArray(input);
            FileUtils.writeByteArrayToFile(gotDestFile, bytes);
        } catch (IOException e) {
            throw new ERPException("为方案创建GOT.xml文件时出现错误！", e);
        }
    }

    /**
     * 生产方案的Ids文件
     * 
     * @param solutionName 方案名称
     */
    private void createIdDefination(String solutionName) {
        // Ids.xml has no template of its own: Ids.xslt is applied to EMPTY.xml and the output is
        // written to this absolute path.
        String idsPath = new File(ObjectContainer
                .getInstance(SolutionLocator.class).getSolutionGOTDir(
                        solutionName), "Ids.xml").getAbsolutePath();
        // The stylesheet receives Layer = app and LayerLevel = 4 as parameters, so the content of
        // Ids.xml is whatever Ids.xslt produces from them.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Layer", "app");
        params.put("LayerLevel", 4);
        XMLHelper.transform(SolutionFactory.class
                .getResource("/Xslt/Solution/Ids.xslt"), SolutionFactory.class
                .getResource("/Template/EMPTY.xml"), idsPath, params);
    }

    /**
     * 生产方案定义文件
     * 
     * @param solutionName 方案名称
     * @param solutionLabel 方案标签
     * @param bindObject 是否栓定对象
     * @param bindIndustry 是否拴定行业
     */
    private void createSolutionDefination(String solutionName, String solutionLabel, boolean bindObject,
            boolean bindIndustry) {
        File solutionDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionRootDir(solutionName);
        // 遍历系统中的现有层，收集各层的依赖信息
        List<SolutionLayerDependency> layerDependencies = new ArrayList<SolutionLayerDependency>();
        LayerDefinationManager definationManager = ObjectContainer.getInstance(
                LayerDefinationManager.class);
        LayerDefination layerDefination = definationManager.getRootLayer();
        // Walks the layer chain upward from the root layer through getUpperLayer, adding one
        // dependency per layer with the root first. It stops when the upper layer is blank or
        // equals the marker name "Dravedor_ERP_No_More_Layer".
        while (layerDefination != null) {
            SolutionLayerDependency layerDependency = new SolutionLayerDependency();
            layerDependency.setLayerName(layerDefination.getLayerName());
            // Only the obj and iny layers can carry their namespace, and only when bindObject or
            // bindIndustry respectively is true; any other layer, or an unbound one, gets an empty
            // namespace. For example, with bindObject true and bindIndustry false, the obj entry
            // gets the obj layer's namespace and the iny entry gets an empty one.
            if ("obj".equals(layerDefination.getLayerName()) && bindObject) {
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            } else if ("iny".equals(layerDefination.getLayerName()) && bindIndustry) {
                layerDependency.setNamespace(layerDefination.getLayerNamespace());
            } else {
                layerDependency.setNamespace("");
            }
            layerDependency.setLayerVersion(layerDefination.getLayerVersion());

            layerDependencies.add(layerDependency);

            String upperLayer = layerDefination.getUpperLayer();
            if (StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
                break;
            }
            // getLayer resolves the upper layer's name to its definition, and a null result ends
            // the walk through the while condition.
            layerDefination = definationManager.getLayer(upperLayer);
        }
        // 在方案目录下生成方案定义文件
        SolutionDefiner solutionDefiner = ObjectContainer.getInstance(SolutionDefiner.class);
        // A fresh random UUID is made on each call, so a solution recycled and created again under
        // the same name gets a different id. The version is fixed at 1.0 and the definition is
        // given an empty list.
        solutionDefiner.defineSolution(UUID.randomUUID().toString(), solutionName, solutionLabel,
                "1.0", Collections.emptyList(),
                solutionDir);
    }

    /**
     * 创建方案lib目录及子目录
     * 
     * @param solutionName 方案名称
     */
    private void createBinaryDirs(String solutionName) {
        // 首先，删除已存在的Binary目录下的文件
        removeBinaryDirs(solutionName);

        // 创建方案根目录
        ObjectContainer.getInstance(SolutionLocator.class).getSolutionBinaryDir(solutionName).mkdirs();

        // 创建编译输出classes目录
        ObjectContainer.getInstance(SolutionLocator.class).getSolutionClassesDir(solutionName).mkdirs();

        ObjectContainer.getInstance(SolutionLocator.class).getSolutionLibDir(solutionName).mkdirs();
    }

    /**
     * 创建方案src目录及子目录
     * 
     * @param solutionName 方案名称
     */
    private void createSourceDirs(String solutionName) {
        // 首先，删除已存在的src目录下的文件
        removeSourceDirs(solutionName);

        // 创建方案根目录
        File sourceDir = ObjectContainer
                .getInstance(SolutionLocator.class).getSolutionSourceDir(solutionName);
        sourceDir.mkdirs();

        // 创建源代码存放的classes目录，此文件中存放程序员手工开发和修改过的所有的类代码
        File classesDir = new File(sourceDir, "classes");
        classesDir.mkdirs();

        // 创建源代码存放的classes/base目录，此文件中存放系统生成的所有基类的代码，程序员开发的类不允许放到此目录下
        File classesBaseDir = new File(sourceDir, "classes/base");
        // The nested classes/base and tables/base folders are given as slash-separated relative
        // paths, which java.io.File accepts on every platform.
        classesBaseDir.mkdirs();

        // 创建core目录
        File coreDir = new File(sourceDir, "core");
        coreDir.mkdirs();

        // 创建源代码存放的datatypes目录，此文件中存放数据类型对应的Java类型
        File datatypesDir = new File(sourceDir, "datatypes");
        datatypesDir.mkdirs();

        // 创建源代码存放的enums目录，此文件中存放枚举对应的Java类型
        File enumsDir = new File(sourceDir, "enums");
        enumsDir.mkdirs();

        // 创建源代码存放的forms目录，此文件中存放窗口对应的Java类型
        File formsDir = new File(sourceDir, "forms");
        formsDir.mkdirs();

        // 创建源代码存放的jobs目录，此文件中存放批处理任务对应的Java类型
        File jobsDir = new File(sourceDir, "jobs");
        jobsDir.mkdirs();

        // 创建源代码存放的reports目录，此文件中存放报表对应的Java类型
        File reportsDir = new File(sourceDir, "reports");
        reportsDir.mkdirs();

        // 创建源代码存放的services目录，此文件中存放服务类
        File servicesDir = new File(sourceDir, "services");
        servicesDir.mkdirs();

        // 创建源代码存放的tables目录，此文件中存放数据表对应的Java类型
        File tablesDir = new File(sourceDir, "tables");
        tablesDir.mkdirs();

        // 创建源代码存放的tables/base目录，此文件中存放系统生成的所有基类的代码，程序员开发的类不允许放到此目录下
        File tablesBaseDir = new File(sourceDir, "tables/base");
        tablesBaseDir.mkdirs();

        // 创建源代码存放的utils目录，此文件中存放工具类
        File utilDir = new File(sourceDir, "utils");
        utilDir.mkdirs();

        // 创建源代码存放的imports目录，此文件中存放把Excel格式数据导入到数据库的相关的类
        File importsDir = new File(sourceDir, "imports");
        importsDir.mkdirs();

        // 创建源代码存放的menuitems目录，此文件中存放菜单项服务于对应的Java类型
        File menuitemsDir = new File(sourceDir, "menuitems");
        menuitemsDir.mkdirs();

        // 创建前台源代码目录
        createClientSourceDir(solutionName);
    }

    /**
     * Builds the client-side tree. It creates the client source root and source dir from
     * SolutionLocator and a forms folder, then a cfgs/app/<solution> folder that receives base.js,
     * defaults.js and dist.js filled in from bundled templates, and finally an empty index.js in
     * the client source root.
     */
    private void createClientSourceDir(String solutionName) {
        log.info(String.format("创建%s层%s应用客户端源码目录", "app", solutionName));
        // 创建前台根目录
        File clientSourceRootDir = ObjectContainer.getInstance(SolutionLocator.class).
                getSolutionClientSourceRootDir(solutionName);
        clientSourceRootDir.mkdirs();

        // 创建前台源代码存放目录
        File clientSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceDir(
                solutionName);
        clientSourceDir.mkdirs();

        // 创建forms目录，此目录中存放窗口对应的js前台文件
        File formsDir = new File(clientSourceDir, "forms");
        formsDir.mkdirs();

        log.info(String.format("创建%s层%s应用客户端源代码配置文件", "app", solutionName));

        try {
            // The config folder is placed two levels above the client source root: for a root at
            // X/Y/root it is X/cfgs/app/<solutionName>.
            File configJSDir = new File(clientSourceRootDir.getParentFile().getParentFile(),
                    String.format("cfgs/%s", "app" + "/" + solutionName));
            if (!configJSDir.exists()) {
                // 如果配置目录不存在，则创建
                configJSDir.mkdirs();
            }

            File baseJsFile = new File(configJSDir, "base.js");
            // Each template is first copied to its destination, then read back as UTF-8 with its
            // placeholders replaced, and the result is written over the same file.
            FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/base.js"), baseJsFile);

            // Example for solution sales.order: packageJsDirName becomes app/sales.order,
            // packageJsFileName becomes sales.order.js, relattivePath becomes /.., and sourcePath
            // becomes /sales/order/layers/app, since dots are turned into slashes only for that
            // value.
            FileUtils.write(baseJsFile,
                    FileUtils.readFileToString(baseJsFile, "UTF-8").replace("${packageJsDirName}",
                            "app" + "/" + solutionName).replace("${packageJsFileName}",
                            solutionName + ".js").replace("${relattivePath}", "/..").replace(
                            "${sourcePath}", String.format("/%s/layers/%s", solutionName.replace(".", "/"),
                                    "app")), "utf-8");

            File defaultJSFile = new File(configJSDir, "defaults.js");
            FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/defaults.js"), defaultJSFile);
            // defaults.js and dist.js get the same two substitutions: relativeSourceDir is the
            // client source root's own folder name rather than its full path, and relattivePath is
            // /...
            FileUtils.write(defaultJSFile,
                    FileUtils.readFileToString(defaultJSFile, "UTF-8").replace(
                            "${relativeSourceDir}", clientSourceRootDir.getName()).replace("${relattivePath}",
                            "/.."),
                    "UTF-8");

            File distJSFile = new File(configJSDir, "dist.js");
            FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/dist.js"), distJSFile);
            FileUtils.write(distJSFile,
                    FileUtils.readFileToString(distJSFile, "UTF-8").replace("${relativeSourceDir}",
                            clientSourceRootDir.getName()).replace("${relattivePath}", "/.."), "UTF-8");

            File indexJSFile = new File(clientSourceRootDir, "index.js");
            // index.js is written empty, replacing any existing content.
            FileUtils.write(indexJSFile, "", "utf-8");
        } catch (IOException e) {
            // One catch covers all four files, so a failure part-way leaves the earlier files
            // written and stops creation with this ERPException.
            throw new ERPException(String.format("创建%s层%s应用客户端源代码配置文件错误", "app", solutionName),
                    e);
        }
    }

    /**
     * 给方案生产实现类
     * 
     * @param solutionName 方案名称
     */
    private void createSolutionClass(String solutionName) {
        // The class is generated by applying Solution.xslt to EMPTY.xml with Layer = app and
        // Solution = the solution name. It is written to core/Application.java inside the source
        // dir that createSourceDirs has just created.
        String solutionClassPath = new File(ObjectContainer.getInstance(SolutionLocator.class)
                .getSolutionSourceDir(solutionName), "core/Application.java").getAbsolutePath();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Layer", "app");
        params.put("Solution", solutionName);
        XMLHelper.transform(SolutionFactory.class.getResource("/Xslt/Solution/Solution.xslt"),
                SolutionFactory.class.getResource("/Template/EMPTY.xml"), solutionClassPath, params);
    }

    /**
     * 检查方案的合法性
     * 
     * @param solution 方案名称
     */
    private void checkSolutionForCreate(String solution) {
        // 检查开发者是否获得了权利在本层开发
        if (!ObjectContainer.getInstance(SolutionAuthorizationManager.class).canCreate(solution)) {
            // The message gives the current layer's name from LayerDefinationManager alongside the
            // rejected solution name.
            throw new ERPException(String.format("当前层为%s，无法创建名为%s的方案！",
                   ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(),
                    solution));
        }
        // 方案名不能为null或空字符串
        if ((solution == null) || (solution.trim().equals(""))) {
            throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
        }
        // 检查现有的方案，如果有同名的方案，则不让新建
        SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        // A name already known to SolutionDefinitionManager stops creation here, before
        // createModelDirs and the later steps delete and recreate that name's folders.
        if (solutionManager.solutionExists(solution)) {
            throw new ERPException(String.format("方案名冲突，系统中已存在名为%s的方案！", solution));
        }
    }

    /**
     * 检查方案的合法性
     * 
     * @param solution 方案名称
     */
    private void checkSolutionForRecycle(String solution) {
        // 方案名不能为null或空字符串
        if ((solution == null) || (solution.trim().equals(""))) {
            throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
        }
        if (!ObjectContainer.getInstance(SolutionAuthorizationManager.class).canRecycle(solution)) {
            throw new ERPException(String.format("不允许回收%s方案！", solution));
        }
    }

    /**
     * 删除方案对应的目录及子目录
     * 
     * @param solutionName 方案名称
     */
    private void removeModelDirs(String solutionName) {
        SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
        // 如果方案根目录已经存在，则删除方案根目录
        File solutionDir = solutionLocator.getSolutionModelDir(solutionName);
        try {
            // Delegates to FileUtils.deleteDirectory. An IOException becomes an ERPException
            // naming the solution, which aborts whichever create or recycle flow called this
            // method.
            FileUtils.deleteDirectory(solutionDir);
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案的GOT模型根目录！", solutionName), e);
        }
    }

    /**
     * 删除Binary目录对应的目录及子目录
     * 
     * @param solutionName 方案名称
     */
    private void removeBinaryDirs(String solutionName) {

        File binaryDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionBinaryDir(solutionName);
        try {
            // Called by recycleSolution and also at the start of createBinaryDirs.
            FileUtils.deleteDirectory(binaryDir);
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案的Lib根目录！", solutionName), e);
        }
    }

    /**
     * 删除src目录对应的目录及子目录
     * 
     * @param solutionName 方案名称
     */
    private void removeSourceDirs(String solutionName) {

        File sourceDir = ObjectContainer
                .getInstance(SolutionLocator.class).getSolutionSourceDir(solutionName);
        try {
            FileUtils.deleteDirectory(sourceDir);
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案的Java源代码根目录！", solutionName), e);
        }
    }

    /**
     * 删除class目录对应的目录及子目录
     * 
     * @param solutionName 方案名称
     */
    private void removeClassDirs(String solutionName) {

        File classDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClassesDir(solutionName);
        try {
            FileUtils.deleteDirectory(classDir);
        } catch (IOException e) {
            throw new ERPException(String.format("未能删除%s方案的class根目录！", solutionName), e);
        }
    }

    /**
     * 回滚方案中的数据表
     * 
     * @param solutionName 方案名称
     */
    private void rollbackTables(String solutionName) {
        File solutionDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionModelDir(solutionName);
        File tablesDir = new File(solutionDir, "got/datadictionary/tables");
        // When the tables folder is missing, an empty array is used, so the count logged is 0 and
        // nothing is rolled back.
        File[] tables = tablesDir.isDirectory() ? tablesDir.listFiles() : new File[0];
        log.info(String.format("方案中有%s张Table需要进行回滚操作", tables.length));
        for (File table : tables) {
            if (table.getName().endsWith(".xml")) {
                // The table name is the file name up to .xml, so Customer.xml gives Customer. That
                // name is resolved to an entity id, and the entity is loaded for a Delete
                // operation.
                String tableName = table.getName().substring(0, table.getName().indexOf(".xml"));
                String tableId = ObjectContainer.getInstance(GOTEntityManager.class).getEntityId(EntityType.Table,
                        tableName);
                Entity tableEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
                        EntityOperation.Delete, EntityType.Table, tableId);
                log.info(String.format("对%s表进行回滚操作", tableName));
                // The outcome comes back as a string and is checked below. The loop stops at the
                // first table whose rollback fails, so the tables after it are left untouched.
                String result = tableEntity.delete(true);
                try {
                    // The result is wrapped in a Result element so that plain text or several
                    // sibling elements parse as one document. It counts as a failure when the
                    // element's own trimmed text starts with false (a result of false), or when it
                    // has any direct Error child (<Error>x</Error>); a result that is not
                    // well-formed XML also raises ERPException.
                    Element resultElement = DocumentHelper.parseText("<Result>" + result + "</Result>")
                            .getRootElement();
                    if (resultElement.getTextTrim().startsWith("false") || resultElement.elements("Error").size() > 0) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result));
                    }
                } catch (DocumentException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result), e);
                }
            } else {
                // Files without the .xml suffix are logged and skipped, although they were
                // included in the count logged earlier.
                log.warn(String.format("%s不是合法的Table文件，跳过处理", table.getName()));
            }

        }
    }
}
