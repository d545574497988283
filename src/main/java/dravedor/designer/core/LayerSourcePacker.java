/*
 * Declares the step that writes a layer's compiled and source artifacts into a target directory.
 */
package dravedor.designer.core;

import java.io.File;

public abstract interface LayerSourcePacker
{
  public abstract void packLayerSource(String layer, File targetPath);
}
