/*
 * Writes a solution definition as XML with dom4j to Application.xml and model/Application.xml
 * under the solution directory. Both overloads build a solution root with id, name, label and
 * version, sign it through the SolutionSignature held by ObjectContainer, and write one document
 * to both paths; readFrameworkVersion supplies the frameworkVersion text. The older overload takes
 * separate layer and GOT lists. The V2 overload takes one mixed Dependency list, tags the root
 * with version V2, and after signing appends frameworkVersion, layerDependencies and
 * gotDependencies so the output also carries the v1 element set.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.core.solution.SolutionGOTDependency;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <pre>
 * 生成方案定义文件，适配v1版本的内容结构
 * </pre>
 */
public class SolutionDefinerV1Impl implements SolutionDefiner {

	/**
	 * Shared by both defineSolution overloads for their info line and by readFrameworkVersion for
	 * its warning.
	 */
	private static Logger log = Logger.getLogger(SolutionDefinerV1Impl.class);
	
	/**
	 * Builds the v1 layout: scalar elements first, then frameworkVersion, the filtered layer list
	 * and the GOT list, all before the signature element is added and filled. A null list still
	 * yields its empty container element.
	 */
	@Override
	public void defineSolution(File solutionDir, String solutionId, String solutionName, String label, String version, String desc,
			List<SolutionLayerDependency> layerDependencies,
			List<SolutionGOTDependency> gotDependencies) {
		
		log.info(String.format("\u4e3a%s\u751f\u6210\u65b9\u6848\u5b9a\u4e49\u6587\u4ef6\uff0c\u7248\u672c\u4e3a%s", solutionName, version));
		
		Document doc = DocumentHelper.createDocument();
		
		Element root = DocumentHelper.createElement("solution");
		
		doc.setRootElement(root);
				
		Element idElement = root.addElement("id");
		
		idElement.setText(solutionId);
		
		Element nameElement = root.addElement("name");
		
		nameElement.setText(solutionName);
		
		Element labelElement = root.addElement("label");
		
		labelElement.setText(label);
		
		Element versionElement = root.addElement("version");
		
		versionElement.setText(version);
		
		Element descElement = root.addElement("desc");
		
		descElement.setText(desc);
		
		Element frameworkVersionElement = root.addElement("frameworkVersion");

		String frameworkVersion = readFrameworkVersion();
		
		frameworkVersionElement.setText(frameworkVersion);
		
		Element layerDependenciesElement = root.addElement("layerDependencies");
		
		if (layerDependencies != null) {
			for (SolutionLayerDependency layerDependency : layerDependencies) {
				//应用层次、方案插件层次、扩展层次不允许设置层次依赖项
				if ("app".equals(layerDependency.getLayerName()) || "plg".equals(layerDependency.getLayerName()) || "ext".equals(layerDependency.getLayerName())) {
					continue;
				}
				
				// Each kept entry is written as namespace, layer, version in that order, which
				// differs from the layer, namespace, version order the V2 overload writes for its
				// v1 section.
				Element layerDependencyElement = layerDependenciesElement.addElement("layerDependency");
				
				Element namespaceElement = layerDependencyElement.addElement("namespace");
				
				namespaceElement.setText(layerDependency.getNamespace());
				
				Element layerElement = layerDependencyElement.addElement("layer");
				
				layerElement.setText(layerDependency.getLayerName());
				
				Element layerVersionElement = layerDependencyElement.addElement("version");
				
				layerVersionElement.setText(layerDependency.getLayerVersion());
			}
		}
		
		Element gotDependenciesElement = root.addElement("gotDependencies");
		
		if (gotDependencies != null) {
			for (SolutionGOTDependency gotDependency : gotDependencies) {
				// Each GOT entry becomes layer, got-type (the type's toString form), got-id and
				// got-name; unlike layers, no entry is filtered out.
				Element gotDependencyElement = gotDependenciesElement.addElement("gotDependency");
				
				Element layerElement = gotDependencyElement.addElement("layer");
				
				layerElement.setText(gotDependency.getLayer());
				
				Element gotTypeElement = gotDependencyElement.addElement("got-type");
				
				gotTypeElement.setText(gotDependency.getGOTType().toString());
				
				Element gotIdElement = gotDependencyElement.addElement("got-id");
				
				gotIdElement.setText(gotDependency.getGOTId());
				
				Element gotNameElement = gotDependencyElement.addElement("got-name");
				
				gotNameElement.setText(gotDependency.getGOTName());
			}
		}
		
		Element signature = root.addElement("signature");
		
		// The signature reads only id, name, version, label and a dependencies element, so desc,
		// frameworkVersion and both v1 dependency lists are not covered by it.
		signature.setText(ObjectContainer.getInstance(SolutionSignature.class).generateSignature(root));
		
		try {
			// The same document goes to both files in sequence, so if the second write fails the
			// first file stays written and the failure surfaces as an ERPException wrapping the
			// cause.
			FileUtils.writeDocumentToFile(new File(solutionDir, "Application.xml"), doc);
			
			FileUtils.writeDocumentToFile(new File(solutionDir, "model/Application.xml"), doc);	
		} catch (Exception e) {
			throw new ERPException("\u751f\u6210\u65b9\u6848\u5b9a\u4e49\u6587\u4ef6\u65f6\u51fa\u73b0\u9519\u8bef\uff01", e);
		}
	}

	/**
	 * Opens the framework jar under the container's WEB-INF/lib, reads its
	 * dravedor/erp/version.txt entry as UTF-8 lines, and returns the value of the first key=value
	 * line whose key is exactly version. If no line matches, or opening or reading throws, it
	 * returns FrameworkVersion.getInstance().getVersion() instead.
	 */
	private String readFrameworkVersion() {
		File frameworkJarFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/lib/DravedorERPFramework.jar");
		
		try (ZipFile frameworkFile = new ZipFile(frameworkJarFile)) {
			ZipEntry versionEntry = frameworkFile.getEntry("dravedor/erp/version.txt");
			
			List<String> lines = IOUtils.readLines(frameworkFile.getInputStream(versionEntry), Charsets.UTF_8);
			
			for (String lineText : lines) {
				if (lineText.indexOf("=") != -1) {
					String[] keyValues = lineText.split("=");
					
					// A line must split into exactly two parts, with no trimming. version=2.1.0
					// gives [version, 2.1.0] and returns 2.1.0. version=2=1 gives three parts and
					// is skipped. version= gives one part, since split drops trailing empties.
					// version = 2.1 misses because its key carries a trailing space.
					if (keyValues.length == 2) {
						
						if (keyValues[0].equals("version")) {
							return keyValues[1];
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any exception in the try, including a missing jar or a missing entry passed on to
			// getInputStream, is only logged, and execution continues to the fallback below.
			log.warn("\u83b7\u53d6Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar\u7248\u672c\u4fe1\u606f\u9519\u8bef", e);
		}
		
		return FrameworkVersion.getInstance().getVersion();
	}

	/*
	 * (non-Javadoc)
	 * @see dravedor.designer.core.solution.SolutionDefiner#defineSolution(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.List, java.io.File)
	 */
	@Override
	public void defineSolution(String solutionId, String solutionName, String label, String version,
			List<Dependency> dependencies, File solutionDir) {
		
		// Builds the V2 layout. Only FrameworkDependency, LayerDependency and SolutionDependency
		// are accepted; a plugin dependency or any other type throws IllegalArgumentException
		// inside the loop, before anything is written to disk.
		log.info(String.format("\u4e3a%s\u751f\u6210\u65b9\u6848\u5b9a\u4e49\u6587\u4ef6\uff0c\u7248\u672c\u4e3a%s", solutionName, version));
		
		
		Document doc = DocumentHelper.createDocument();
		
		Element root = doc.addElement("solution");
		
		// The V2 attribute marks this layout; the v1 overload writes its root without any
		// attribute.
		root.addAttribute("version", "V2");
		
		Element idElement = root.addElement("id");
		
		idElement.setText(solutionId);
		
		Element nameElement = root.addElement("name");
		
		nameElement.setText(solutionName);
		
		Element labelElement = root.addElement("label");
		
		labelElement.setText(label);
		
		Element versionElement = root.addElement("version");
		
		versionElement.setText(version);
		
		Element dependenciesElement = root.addElement("dependencies");
		
		if (dependencies != null) {
			for (Dependency dependency : dependencies) {
				
				if (dependency instanceof FrameworkDependency) {
					FrameworkDependency frameworkDependency = (FrameworkDependency)dependency;
					
					Element dependencyElement = dependenciesElement.addElement("frameworkDependency");
					
					//major version
					Element majorVersionElement = dependencyElement.addElement("majorVersion");
					
					majorVersionElement.setText(frameworkDependency.getMajorVersion());
					
					// Version parts nest: minorVersion is written only when not blank, and
					// patchVersion only inside that branch. So major 3, blank minor, patch 5
					// writes just majorVersion 3 and drops the patch. Layer and solution
					// dependencies follow the same rule.
					if (StringUtils.isNotBlank(frameworkDependency.getMinorVersion())) {		
						Element minorVersionElement = dependencyElement.addElement("minorVersion");
						
						minorVersionElement.setText(frameworkDependency.getMinorVersion());
						
						if (StringUtils.isNotBlank(frameworkDependency.getPatchVersion())) {		
							Element patchVersionElement = dependencyElement.addElement("patchVersion");
							
							patchVersionElement.setText(frameworkDependency.getPatchVersion());
						}
					}			
				} else if (dependency instanceof LayerDependency) {
					LayerDependency layerDependency = (LayerDependency)dependency;
					
					Element dependencyElement = dependenciesElement.addElement("layerDependency");
					
					//layer
					Element layerElement = dependencyElement.addElement("layer");			
					layerElement.setText(layerDependency.getLayerName());
					
					// nameSpace is always present for a layer dependency; a blank namespace
					// becomes an empty element rather than being omitted.
					if (StringUtils.isNotBlank(layerDependency.getNameSpace())) {
						Element namespaceElement = dependencyElement.addElement("nameSpace");					
						namespaceElement.setText(layerDependency.getNameSpace());
					} else {
						Element namespaceElement = dependencyElement.addElement("nameSpace");					
						namespaceElement.setText("");						
					}
					
					//major version
					Element majorVersionElement = dependencyElement.addElement("majorVersion");				
					majorVersionElement.setText(layerDependency.getMajorVersion());
					
					if (StringUtils.isNotBlank(layerDependency.getMinorVersion())) {		
						Element minorVersionElement = dependencyElement.addElement("minorVersion");
						
						minorVersionElement.setText(layerDependency.getMinorVersion());
						
						if (StringUtils.isNotBlank(layerDependency.getPatchVersion())) {		
							Element patchVersionElement = dependencyElement.addElement("patchVersion");
							
							patchVersionElement.setText(layerDependency.getPatchVersion());
						}
					}	
				} else if (dependency instanceof SolutionDependency) {
					SolutionDependency solutionDependency = (SolutionDependency)dependency;
					
					Element dependencyElement = dependenciesElement.addElement("solutionDependency");
					
					//solution name
					Element solutionNameElement = dependencyElement.addElement("solutionName");					
					solutionNameElement.setText(solutionDependency.getSolutionName());
					
					//solution major version
					Element majorVersionElement = dependencyElement.addElement("majorVersion");					
					majorVersionElement.setText(solutionDependency.getMajorVersion());
					
					if (StringUtils.isNotBlank(solutionDependency.getMinorVersion())) {		
						Element minorVersionElement = dependencyElement.addElement("minorVersion");
						
						minorVersionElement.setText(solutionDependency.getMinorVersion());
						
						if (StringUtils.isNotBlank(solutionDependency.getPatchVersion())) {		
							Element patchVersionElement = dependencyElement.addElement("patchVersion");
							
							patchVersionElement.setText(solutionDependency.getPatchVersion());
						}
					}	
				} else if (dependency instanceof SolutionPluginDependency) {
					// This message names the solution, while the generic rejection below names the
					// dependency's class.
					throw new IllegalArgumentException(String.format("\u5e94\u7528\u4e0d\u5141\u8bb8\u914d\u7f6e\u63d2\u4ef6\u4f9d\u8d56\uff1a%s", solutionName));
				} else {
					throw new IllegalArgumentException(String.format("\u5e94\u7528\u4e0d\u652f\u6301\u6b64\u7c7b\u578b\u4f9d\u8d56\uff1a%s", dependency.getClass().getSimpleName()));
				}
			}
		}
		
		Element signature = root.addElement("signature");
		
		// Signing happens before frameworkVersion, layerDependencies and gotDependencies are
		// appended; those v1-compatibility elements are not covered by the signature, which reads
		// only id, name, version, label and the dependencies element.
		signature.setText(ObjectContainer.getInstance(SolutionSignature.class).generateSignature(root));
		
		//兼容v1内容结构：记录框架版本
		root.addElement("frameworkVersion").setText(readFrameworkVersion());
		
		//兼容v1内容结构：记录层次依赖
		Element layerDependenciesElement = root.addElement("layerDependencies");
		
		if (dependencies != null) {
			// Only whether at least one LayerDependency exists matters here; its own layer name
			// and versions are not copied into the v1 section.
			boolean hasLayerDependency = dependencies.stream().filter(dependency -> dependency instanceof LayerDependency).map(dependency -> (LayerDependency)dependency).count() > 0;
			
			// Instead, the fixed layers sys, obj and iny are written, each only if
			// LayerDefinationManager reports it exists, with layer, namespace and version taken
			// from that definition. Example: one LayerDependency on any layer, with only sys and
			// obj defined, yields two entries for sys and obj; with no LayerDependency the element
			// stays empty.
			if (hasLayerDependency) {
				//默认依赖标准三层
				Arrays.asList("sys","obj","iny").stream()
					.filter(ObjectContainer.getInstance(LayerDefinationManager.class)::layerExists)
					.map(ObjectContainer.getInstance(LayerDefinationManager.class)::getLayer).forEach(layerDefination -> {
						Element layerDependencyElement = layerDependenciesElement.addElement("layerDependency");
						
						Element layerElement = layerDependencyElement.addElement("layer");
						layerElement.setText(layerDefination.getLayerName());
						
						Element namespaceElement = layerDependencyElement.addElement("namespace");			
						// A blank layer namespace leaves the namespace element empty, matching the
						// nameSpace handling in the V2 list.
						if (StringUtils.isNotBlank(layerDefination.getLayerNamespace())) {
							namespaceElement.setText(layerDefination.getLayerNamespace());
						}
						
						Element layerVersionElement = layerDependencyElement.addElement("version");
						layerVersionElement.setText(layerDefination.getLayerVersion());
				});
			}
		}
		
		// gotDependencies is always added empty, since the V2 list carries no GOT entries.
		root.addElement("gotDependencies");
		
		try {		
			// Same two-file write as the v1 overload, with the same partial result if the second
			// write fails.
			FileUtils.writeDocumentToFile(new File(solutionDir, "Application.xml"), doc);
			
			FileUtils.writeDocumentToFile(new File(solutionDir, "model/Application.xml"), doc);			
		} catch (Exception e) {
			throw new ERPException("\u751f\u6210\u65b9\u6848\u5b9a\u4e49\u6587\u4ef6\u65f6\u51fa\u73b0\u9519\u8bef\uff01", e);
		}
	}
}
