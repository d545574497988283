/*
 * Resolves two absolute directory paths, each ending in a slash, once at class initialisation. The
 * first is the server web project under the framework's base directory; the second is the GOT
 * directory of the layer current at that moment.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 定义项目中需要用到的目录：Server端WEB工程目录和当前层的GOT目录
 * */
public final class TargetProject
{
	
	public static final String SERVER_PATH = new File(FrameworkEnvironment.getDravedorDir(),"Project/Server/DravedorERP/").getAbsolutePath() + "/";
	public static final String CURRENT_LAYER_GOT_PATH = ObjectContainer.<LayerLocator>getInstance(LayerLocator.class).getLayerGOTDir(ObjectContainer.<LayerDefinationManager>getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName()).getAbsolutePath() + "/";
}
