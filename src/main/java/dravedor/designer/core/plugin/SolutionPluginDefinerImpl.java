/*
 * Builds the ApplicationPlugin.xml descriptor of a solution plugin as a dom4j document and writes
 * that same document twice: into the plugin directory and into its model subdirectory. Both
 * generating methods fill a solution-plugin root marked version V2 with identity fields. Each
 * signs the root through the container's SolutionPluginSignature and appends the framework version
 * read from the framework jar under the container directory. The deprecated path records explicit
 * layer dependencies. defineSolutionPlugin instead records typed dependencies and derives the
 * solution version and base layer entries from the container's managers. Any write failure
 * surfaces as an ERPException.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p>Description: 方案插件定义器的默认实现</p>
 */
public class SolutionPluginDefinerImpl implements SolutionPluginDefiner {
    private static Logger log = Logger.getLogger(SolutionPluginDefinerImpl.class);

    @Override
    public void defineSolution(String solutionName, String solutionVersion, String pluginName, String pluginVersion, String label, List<SolutionPluginLayerDependency> layerDependencies, File solutionPluginDir) {
        // A fresh random UUID becomes the plugin ID, so calling this overload twice for the same
        // plugin writes two different IDs.
        defineSolution(solutionName, solutionVersion, UUID.randomUUID().toString(), pluginName, pluginVersion, label, layerDependencies, solutionPluginDir);
    }

    /**
     * Writes the older descriptor layout, with a flat layerDependencies list instead of typed
     * dependencies. The root gets no dependencies element, so the signature covers only id, name,
     * version, label and solutionName.
     */
    @Override
    public void defineSolution(String solutionName, String solutionVersion, String pluginId, String pluginName, String pluginVersion, String label, List<SolutionPluginLayerDependency> layerDependencies, File solutionPluginDir) {
        log.info(String.format("为%s生成方案插件定义文件，版本为%s", pluginName, pluginVersion));
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("solution-plugin");
        root.addAttribute("version", "V2");

        Element idElement = root.addElement("id");
        idElement.setText(pluginId);

        Element nameElement = root.addElement("name");
        nameElement.setText(pluginName);

        Element versionElement = root.addElement("version");
        versionElement.setText(pluginVersion);

        Element labelElement = root.addElement("label");
        labelElement.setText(label);

        Element solutionNameElement = root.addElement("solutionName");
        solutionNameElement.setText(solutionName);

        // 方案版本号不参与签名
        Element solutionVersionElement = root.addElement("solutionVersion");
        solutionVersionElement.setText(solutionVersion);

        // layerDependencies must not be null, because the loop dereferences it; an empty list
        // leaves an empty layerDependencies element.
        Element layerDependenciesElement = root.addElement("layerDependencies");
        for (SolutionPluginLayerDependency layerDependency : layerDependencies) {
            Element layerDependencyElement = layerDependenciesElement.addElement("layerDependency");
            Element layerElement = layerDependencyElement.addElement("layer");
            layerElement.setText(layerDependency.getLayerName());

            Element namespaceElement = layerDependencyElement.addElement("namespace");
            // A blank namespace still gets its namespace element, left without text, so every
            // layerDependency has the same three children.
            if(StringUtils.isNotBlank(layerDependency.getNamespace())) {
                namespaceElement.setText(layerDependency.getNamespace());
            }

            Element layerVersionElement = layerDependencyElement.addElement("version");
            layerVersionElement.setText(layerDependency.getLayerVersion());
        }

        // Fails with a RuntimeException, before anything is written, if the framework jar or its
        // version cannot be found.
        root.addElement("frameworkVersion").setText(readFrameworkJarVersion());

        // generateSignature looks fields up by element name, so only their presence matters here,
        // not their order relative to the signature element.
        Element signature = root.addElement("signature");
        signature.setText(ObjectContainer.getInstance(SolutionPluginSignature.class).generateSignature(root));

        try {
            // The two copies are written one after another; if the second write fails, the first
            // file stays on disk and the failure is rethrown as ERPException.
            FileUtils.writeDocumentToFile(new File(solutionPluginDir, "ApplicationPlugin.xml"), doc);
            FileUtils.writeDocumentToFile(new File(solutionPluginDir, "model/ApplicationPlugin.xml"), doc);
        } catch (Exception e) {
            throw new ERPException("生成方案插件包定义文件时出现错误！", e);
        }
    }

    /**
     * Element order here is id, name, label, version, solutionName; the signer reads them by name,
     * so the signed string is still id, name, version, label, solutionName in that order.
     */
    @Override
    public void defineSolutionPlugin(String solutionName, String pluginId, String pluginName, String pluginVersion, String pluginLabel, List<Dependency> dependencies, File solutionPluginDir) {
        log.info(String.format("为插件%s生成插件定义文件，版本为%s", pluginName, pluginVersion));
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("solution-plugin");
        root.addAttribute("version", "V2");

        root.addElement("id").setText(pluginId);
        root.addElement("name").setText(pluginName);
        root.addElement("label").setText(pluginLabel);
        root.addElement("version").setText(pluginVersion);
        root.addElement("solutionName").setText(solutionName);

        // The dependencies element is always created; a null or empty list leaves it empty and
        // also skips the layerDependencies pass below.
        Element dependenciesElement = root.addElement("dependencies");
        if (dependencies != null) {
            for (Dependency dependency : dependencies) {
                // Each dependency type writes majorVersion unconditionally, minorVersion only when
                // non-blank, and patchVersion only when both minor and patch are non-blank. For
                // example, major 2 with a blank minor and patch 3 writes only majorVersion 2, and
                // the patch is dropped.
                if (dependency instanceof FrameworkDependency) {
                    FrameworkDependency frameworkDependency = (FrameworkDependency) dependency;
                    Element dependencyElement = dependenciesElement.addElement("frameworkDependency");
                    dependencyElement.addElement("majorVersion").setText(frameworkDependency.getMajorVersion());
                    if (StringUtils.isNotBlank(frameworkDependency.getMinorVersion())) {
                        dependencyElement.addElement("minorVersion").setText(frameworkDependency.getMinorVersion());
                        if (StringUtils.isNotBlank(frameworkDependency.getPatchVersion())) {
                            dependencyElement.addElement("patchVersion").setText(frameworkDependency.getPatchVersion());
                        }
                    }
                } else if (dependency instanceof LayerDependency) {
                    LayerDependency layerDependency = (LayerDependency) dependency;
                    Element dependencyElement = dependenciesElement.addElement("layerDependency");
                    dependencyElement.addElement("layer").setText(layerDependency.getLayerName());
                    // This element is named nameSpace with a capital S, unlike the namespace
                    // element in the layerDependencies section, and readers must match that
                    // spelling. It is always written, with empty text when blank.
                    if (StringUtils.isNotBlank(layerDependency.getNameSpace())) {
                        dependencyElement.addElement("nameSpace").setText(layerDependency.getNameSpace());
                    } else {
                        dependencyElement.addElement("nameSpace").setText("");
                    }
                    dependencyElement.addElement("majorVersion").setText(layerDependency.getMajorVersion());
                    if (StringUtils.isNotBlank(layerDependency.getMinorVersion())) {
                        dependencyElement.addElement("minorVersion").setText(layerDependency.getMinorVersion());
                        if (StringUtils.isNotBlank(layerDependency.getPatchVersion())) {
                            dependencyElement.addElement("patchVersion").setText(layerDependency.getPatchVersion());
                        }
                    }
                } else if (dependency instanceof SolutionDependency) {
                    SolutionDependency solutionDependency = (SolutionDependency) dependency;
                    Element dependencyElement = dependenciesElement.addElement("solutionDependency");
                    dependencyElement.addElement("solutionName").setText(solutionDependency.getSolutionName());
                    dependencyElement.addElement("majorVersion").setText(solutionDependency.getMajorVersion());
                    if (StringUtils.isNotBlank(solutionDependency.getMinorVersion())) {
                        dependencyElement.addElement("minorVersion").setText(solutionDependency.getMinorVersion());
                        if (StringUtils.isNotBlank(solutionDependency.getPatchVersion())) {
                            dependencyElement.addElement("patchVersion").setText(solutionDependency.getPatchVersion());
                        }
                    }
                } else if (dependency instanceof SolutionPluginDependency) {
                    SolutionPluginDependency solutionPluginDependency = (SolutionPluginDependency) dependency;
                    Element dependencyElement = dependenciesElement.addElement("solutionPluginDependency");
                    dependencyElement.addElement("solutionName").setText(solutionPluginDependency.getSolutionName());
                    dependencyElement.addElement("solutionPluginName").setText(solutionPluginDependency.getSolutionPluginName());
                    dependencyElement.addElement("majorVersion").setText(solutionPluginDependency.getMajorVersion());
                    if (StringUtils.isNotBlank(solutionPluginDependency.getMinorVersion())) {
                        dependencyElement.addElement("minorVersion").setText(solutionPluginDependency.getMinorVersion());
                        if (StringUtils.isNotBlank(solutionPluginDependency.getPatchVersion())) {
                            dependencyElement.addElement("patchVersion").setText(solutionPluginDependency.getPatchVersion());
                        }
                    }
                } else {
                    // An unknown Dependency subtype aborts generation with
                    // IllegalArgumentException before signing or writing. A null entry matches no
                    // instanceof test and fails here on getClass.
                    throw new IllegalArgumentException(String.format("插件不支持此类型依赖：%s", dependency.getClass().getSimpleName()));
                }
            }
        }

        // Signing happens before solutionVersion, frameworkVersion and layerDependencies are
        // appended. None of those is among the fields the signer reads, and in the file they
        // follow the signature element.
        Element signature = root.addElement("signature");
        signature.setText(ObjectContainer.getInstance(SolutionPluginSignature.class).generateSignature(root));

        // A solution unknown to SolutionDefinitionManager yields an empty solutionVersion rather
        // than an error.
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if (solutionDefinition != null) {
            root.addElement("solutionVersion").setText(solutionDefinition.getSolutionVersion());
        } else {
            root.addElement("solutionVersion").setText("");
        }


        root.addElement("frameworkVersion").setText(readFrameworkJarVersion());

        // The element is always present, but it gets entries only when the dependency list holds
        // at least one LayerDependency.
        Element layerDependenciesElement = root.addElement("layerDependencies");  // 只包含基础层
        if (dependencies != null) {
            boolean hasLayerDependency = dependencies.stream()
                    .filter(dependency -> dependency instanceof LayerDependency)
                    .map(dependency -> (LayerDependency) dependency).count() > 0;
            // Entries come from the fixed layer names sys, obj and iny, not from the plugin's own
            // LayerDependency items. Names for which layerExists is false are skipped, and the
            // rest keep that order.
            if (hasLayerDependency) {
                // 存在层依赖时，写入已存在的sys、obj、iny层
                Arrays.asList("sys", "obj", "iny").stream()
                        .filter(ObjectContainer.getInstance(LayerDefinationManager.class)::layerExists)
                        .map(ObjectContainer.getInstance(LayerDefinationManager.class)::getLayer)
                        .forEach(layerDefination -> {
                    Element layerDependencyElement = layerDependenciesElement.addElement("layerDependency");
                    Element layerElement = layerDependencyElement.addElement("layer");
                    layerElement.setText(layerDefination.getLayerName());

                    Element namespaceElement = layerDependencyElement.addElement("namespace");
                    // As in the deprecated path, a blank namespace leaves an empty namespace
                    // element.
                    if (StringUtils.isNotBlank(layerDefination.getLayerNamespace())) {
                        namespaceElement.setText(layerDefination.getLayerNamespace());
                    }

                    Element layerVersionElement = layerDependencyElement.addElement("version");
                    layerVersionElement.setText(layerDefination.getLayerVersion());
                });
            }
        }

        // This is the same two-copy write as the deprecated path, with the same behaviour when the
        // second write fails.
        try {
            FileUtils.writeDocumentToFile(new File(solutionPluginDir, "ApplicationPlugin.xml"), doc);
            FileUtils.writeDocumentToFile(new File(solutionPluginDir, "model/ApplicationPlugin.xml"), doc);
        } catch (Exception e) {
            throw new ERPException("生成方案插件包定义文件时出现错误！", e);
        }
    }

    /**
     * 从MANIFEST.MF获取版本信息，如果获取不到，则从version文件里读取
     * @return 框架软件版本
     */
    private static String readFrameworkJarVersion() {
        // The jar is located relative to the container directory from DravedorEnvironment. A
        // missing jar is a hard RuntimeException, not a blank version.
        File frameworkJarFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/lib/DravedorERPFramework.jar");
        if (!frameworkJarFile.exists()) {
            throw new RuntimeException(String.format("框架文件不存在：%s", frameworkJarFile.getAbsolutePath()));
        }
        // try-with-resources closes the jar on every path, including when the exceptions below are
        // thrown.
        try (JarFile frameworkJar = new JarFile(frameworkJarFile)) {
            // 先读jar包MANIFEST.MF中的Version属性，读不到再读jar包内部的version.txt文件
            String version = frameworkJar.getManifest().getMainAttributes().getValue("Version");
            // The manifest Version attribute wins; version.txt inside the jar is read only when
            // that attribute is missing or blank.
            if (StringUtils.isBlank(version)) {
                ZipEntry versionEntry = frameworkJar.getEntry("dravedor/erp/version.txt");
                List<String> lines = IOUtils.readLines(frameworkJar.getInputStream(versionEntry), Charsets.UTF_8);
                for (String lineText : lines) {
                    // Only lines with exactly one '=' and the exact key version count. version=1.2
                    // gives 1.2, while version=1=2 splits into three parts and is skipped.
                    // version= keeps one part, because split drops trailing empty strings, and is
                    // skipped too. A space before '=' also misses, and the first match ends the
                    // scan.
                    if (lineText.indexOf("=") != -1) {
                        String[] keyValues = lineText.split("=");
                        if (keyValues.length == 2 && keyValues[0].equals("version")) {
                            version = keyValues[1];
                            break;
                        }
                    }
                }
            }
            // This is reached with a blank value when neither the manifest nor version.txt yields
            // a version.
            if (StringUtils.isBlank(version)) {
                throw new RuntimeException("无法获取框架版本");
            }
            return version;
        } catch (IOException e) {
            // Only IOException is wrapped here; the RuntimeExceptions thrown above pass through
            // unchanged.
            throw new RuntimeException("获取Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar版本信息错误", e);
        }
    }
}
