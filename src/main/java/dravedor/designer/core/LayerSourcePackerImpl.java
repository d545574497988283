/*
 * Writes a layer's binary artifacts into one directory: a class jar, a source jar, and a copy of
 * its lib folder. packLayerSource runs these in order; the class jar is required, the source jar
 * is best effort, and the lib folder is copied only if it exists. Both jar writers walk a
 * directory tree and make each path a slash-separated entry name relative to the tree's root. They
 * keep only the names that isPack accepts, which limits the jars to the layer's own package tree
 * and the folders above it.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.filefilter.TrueFileFilter;

public class LayerSourcePackerImpl implements LayerSourcePacker
{
  private static Logger log = Logger.getLogger(LayerSourcePackerImpl.class);
  
  public void packLayerSource(String layer, File targetPath)
  {
    try {
      if (!targetPath.exists()) {
        targetPath.mkdirs();
      }
      
      log.debug("pack class");
      // A failure here reaches the outer catch and fails the whole call with an ERPException.
      packClass(layer, targetPath);
      
      log.debug("pack source");
      // Errors while building the source jar are only logged, so the layer can still be packed
      // without sources.
      try {
        packSource(layer, targetPath);
      } catch (Exception e) {
        log.warn(String.format("打包层源码时出现错误：%s", layer), e);
      }
      File layerLibDir = ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(layer);
      // A layer with no lib folder is skipped silently.
      if (layerLibDir.exists()) {
        FileUtils.copyDirectoryToDirectory(layerLibDir, targetPath);
      }
    } catch (Exception e) {
      throw new ERPException("打包层源码时出现错误：", e);
    }
  }
  
  private void packClass(String layer, File targetPath)
    throws IOException
  {
    File classJarFile = new File(targetPath, String.format("layer_%s.jar", layer));
    classJarFile.getParentFile().mkdirs();
    
    // Besides the version and sealed flags, the manifest records the running framework's version
    // as Framework-Version; the source jar's manifest omits it.
    Manifest manifest = new Manifest();
    Attributes mainAttributes = manifest.getMainAttributes();
    mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mainAttributes.put(Attributes.Name.SEALED, "true");
    mainAttributes.put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());
    
    LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
    try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(classJarFile), manifest)) {
      File layerClassesDir = new File(layerDefination.getLayerBinaryDir(), "classes");
      // A missing classes folder is fatal and ends up as the ERPException thrown by
      // packLayerSource.
      if (!layerClassesDir.exists()) {
        throw new ERPException(String.format("层%s字节码文件目录不存在：%s", layer, layerClassesDir.getAbsolutePath()));
      }
      Collection<File> files = FileUtils.listFilesAndDirs(layerClassesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
      // The root must be removed: its own path is one character shorter than the substring start
      // used below. For example, a 14-character root would need substring(15) and throw
      // StringIndexOutOfBoundsException.
      files.remove(layerClassesDir);
      for (File file : files) {
        // For example, root /w/bin/classes and file
        // /w/bin/classes/dravedor/erp/layers/sales/A.class give dravedor/erp/layers/sales/A.class.
        String relativePath = file.getAbsolutePath().substring(layerClassesDir.getAbsolutePath().length() + 1);

        if (isPack(relativePath, layer)) {
          if (file.isFile()) {
            // Jar entry names always use '/', so separators on platforms such as Windows are
            // converted.
            JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
            jarEntry.setMethod(JarEntry.DEFLATED);
            jarEntry.setTime(file.lastModified());
            jarOutputStream.putNextEntry(jarEntry);

            // The file is copied in 4 KB chunks into the current entry, which the next
            // putNextEntry or the stream close ends.
            byte[] readBuffer = new byte[4096];
            try (InputStream inputStream = new FileInputStream(file)) {
              int count;
              while ((count = inputStream.read(readBuffer, 0, readBuffer.length)) != -1)
                jarOutputStream.write(readBuffer, 0, count);
            }
          }
          else {
            // Directory entries end in '/' and are STORED. A STORED entry needs its size and CRC
            // set before putNextEntry, so both are set to 0 for the empty body.
            JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
            jarEntry.setMethod(JarEntry.STORED);
            jarEntry.setTime(file.lastModified());
            jarEntry.setSize(0L);
            jarEntry.setCrc(0L);
            jarOutputStream.putNextEntry(jarEntry);
          }
        }
      }
    }
  }
  
  private void packSource(String layer, File targetPath)
    throws IOException
  {
    // For example, layer "sales" gives layer_sales-source.jar.
    File sourceJarFile = new File(targetPath, "layer_" + layer + "-source.jar");
    sourceJarFile.getParentFile().mkdirs();
    
    Manifest manifest = new Manifest();
    Attributes mainAttributes = manifest.getMainAttributes();
    mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mainAttributes.put(Attributes.Name.SEALED, "true");
    
    try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {
      // The source root comes from LayerLocator, not from the layer definition, and unlike the
      // classes folder it is not checked for existence here.
      File layerSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceRootDir(layer);
      Collection<File> files = FileUtils.listFiles(layerSourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
      for (File file : files) {
        // Relative names are computed as in packClass and filtered by the same isPack rule.
        String relativePath = file.getAbsolutePath().substring(layerSourceDir.getAbsolutePath().length() + 1);
        if (isPack(relativePath, layer)) {
          JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
          if (file.isFile()) {
            jarEntry.setMethod(JarEntry.DEFLATED);
            jarEntry.setTime(file.lastModified());
            jarOutputStream.putNextEntry(jarEntry);
            
            byte[] readBuffer = new byte[4096];
            try (InputStream inputStream = new FileInputStream(file)) {
              int count;
              while ((count = inputStream.read(readBuffer, 0, readBuffer.length)) != -1)
                jarOutputStream.write(readBuffer, 0, count);
            }
          } else {
            jarEntry.setMethod(JarEntry.STORED);
            jarEntry.setSize(0L);
            jarEntry.setCrc(0L);
            jarEntry.setTime(file.lastModified());
            jarOutputStream.putNextEntry(jarEntry);
          }
        }
      }
    }
  }
  
  private boolean isPack(String relativePath, String layerName) {
    // Only the layer's own package dravedor/erp/layers/<layer> is packed, with its parent folders.
    if (StringHelper.isBlank(relativePath)) return false;
    // A '/' is appended to both strings so that a sibling such as "salesx" does not match the
    // prefix of layer "sales".
    String path = relativePath.replace(File.separatorChar, '/') + "/";
    String layerDir = "dravedor/erp/layers/" + layerName + "/";
    // For layer "sales", "dravedor" becomes "dravedor/", a prefix of the layer path, and is kept
    // as a parent folder. "dravedor/erp/layers/sales/A.class/" starts with the layer path and is
    // kept. "dravedor/erp/layers/salesx/B.class" passes neither test.
    return path.startsWith(layerDir) || layerDir.startsWith(path);
  }
}
