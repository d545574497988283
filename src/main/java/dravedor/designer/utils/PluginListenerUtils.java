/*
 * Keeps a running log of designer entity commands in PluginListener.xml under the server
 * directory. Each public append method loads the whole file through getDocument and adds one
 * Command element with a type attribute and three CommandArg children (entityType, entityName,
 * layerName). It then writes the whole document back with saveDocument. The save and delete
 * commands take the layer from LayerDefinationManager's current layer, while the revert and
 * promote commands record the layer name passed by the caller. Commands accumulate in call order
 * under the Commands root.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PluginListenerUtils
{
	/**
	 * Built from TargetProject.SERVER_PATH, which already ends in a slash. First use of this class
	 * therefore also initialises TargetProject and both of its static paths.
	 */
	private static String pluginListenerPath = TargetProject.SERVER_PATH + "/designer/tmp/codelistener/PluginListener.xml";

	/**
	 * 记录保存实体
	 * */
	public static void appendSaveEntityCommand(String entityType, String entityName)
	{
		Document doc = getDocument();
		
		// 添加Command
		Element eCommand = doc.getRootElement().addElement("Command");
		// The resulting shape is <Command type="saveEntity"> with CommandArg children named
		// entityType, entityName and layerName, in that order, each holding its value as element
		// text.
		eCommand.addAttribute("type", "saveEntity");

		Element eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityType");
		eCommandArgEelement.setText(entityType);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityName");
		eCommandArgEelement.setText(entityName);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "layerName");
		// The layer is read at call time, so the command records whichever layer is current when
		// the save happens.
		eCommandArgEelement.setText(ObjectContainer.<LayerDefinationManager>getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());

		saveDocument(doc);
	}
	
	/**
	 * 记录删除实体
	 * */
	public static void appendDeleteEntityCommand(String entityType, String entityName)
	{
		Document doc = getDocument();
		
		// 添加Command
		Element eCommand = doc.getRootElement().addElement("Command");
		eCommand.addAttribute("type", "deleteEntity");
		
		Element eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityType");
		eCommandArgEelement.setText(entityType);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityName");
		eCommandArgEelement.setText(entityName);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "layerName");
		eCommandArgEelement.setText(ObjectContainer.<LayerDefinationManager>getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());

		saveDocument(doc);
		
	}
	
	/**
	 * 记录恢复实体
	 * */
	public static void appendRevertEntityCommand(String entityType, String entityName, String layerName)
	{
		Document doc = getDocument();
		
		// 添加Command
		Element eCommand = doc.getRootElement().addElement("Command");
		eCommand.addAttribute("type", "revertEntity");
		
		Element eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityType");
		eCommandArgEelement.setText(entityType);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityName");
		eCommandArgEelement.setText(entityName);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "layerName");
		// Unlike save and delete, the layer comes from the caller rather than from the current
		// layer.
		eCommandArgEelement.setText(layerName);

		saveDocument(doc);
	}
	
	/**
	 * 记录补丁实体
	 * @param layerName 要补丁的层名称
	 * */
	public static void appendPromoteEntity(String entityType, String entityName, String layerName)
	{
		Document doc = getDocument();
		
		// 添加Command
		Element eCommand = doc.getRootElement().addElement("Command");
		eCommand.addAttribute("type", "promoteEntity");

		Element eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityType");
		eCommandArgEelement.setText(entityType);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "entityName");
		eCommandArgEelement.setText(entityName);
		eCommandArgEelement = eCommand.addElement("CommandArg");
		eCommandArgEelement.addAttribute("name", "layerName");
		eCommandArgEelement.setText(layerName);

		saveDocument(doc);
	}
	
	private static Document getDocument()
	{
		// 创建或获取PluginListener.xml，读取失败时新建
		Document doc = null;
		// A missing file and a file that cannot be loaded both yield a new document with an empty
		// Commands root. When loading fails, the old content is not kept, so the next saveDocument
		// overwrites the file with only the new command.
		if(FileIO.exists(pluginListenerPath))
		{
			try
			{
				doc = FileIOXML.loadDocument(pluginListenerPath);
			}
			catch(Exception e)
			{
				doc = DocumentHelper.createDocument();
				doc.addElement("Commands");
			}
		}
		else
		{
			doc = DocumentHelper.createDocument();
			doc.addElement("Commands");
		}
		return doc;

	}

	private static void saveDocument(Document doc)
	{
		// 保存
		File file = new File(pluginListenerPath);
		// Creates the tmp/codelistener directory chain on first use, so the save does not fail in
		// a fresh server directory.
		if(!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
		}
		FileIOXML.saveDocument(pluginListenerPath,doc);
	}
}
