/*
 * Static helpers over the designer's GOT entity trees held as dom4j elements: reading named
 * properties, building relative XPath expressions that lead back to a property, following data
 * type inheritance, and mapping an entity to its XML file, generated Java file, Java package and
 * type code. Entity lookups go through the GOTManager obtained from ObjectContainer. The three
 * location methods branch the same way on the entity's modifiedLayer and createdLayer attributes
 * and on the part of its id before the last dot. No state is kept between calls.
 */
package dravedor.designer.utils;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

public class GOTHelper {

    /**
     * A missing property and a property without a Value child both give null, while a Value that
     * exists but is empty gives "", so callers can tell an unset property from an empty one.
     */
    public static String getPropertyValue(Element element, String Name) {
        // 属性节点
        Element node = getProperty(element, Name);
        if (node == null) {
            return null;
        }

        // 属性值节点
        Element value = node.element("Value");
        if (value == null) {
            return null;
        }

        // 属性值为空
        if (!value.hasContent()) {
            return "";
        }

        return value.getText();
    }

    /**
     * Builds an XPath relative to the owning entity element that selects this Property element
     * again.
     */
    public static String getPropertyPath(Element property) {
        // 格式：./ $ 实体节点[@id=实体节点的id]/子节点/Properties/Property/Name[text()="属性的name"]/..
        String propertyPath = String.format("/Properties/Property/Name[text()='%s']/..", property.elementText("Name"));
        // A Property sits inside Properties, which sits inside the owning node, so two getParent
        // calls reach that node.
        Element node = property.getParent().getParent();
        Element entityElement = GOTHelper.getEntityElement(node);
        // This is an identity comparison: when the property hangs directly on the entity, only
        // "./Properties/..." is returned.
        if (node != entityElement) {
            StringBuilder nodePathBuilder = new StringBuilder();
            // Each step prepends one segment, keyed by id first, then by name, else by tag alone.
            // Example: a Property named Caption under Field id="f1" under Fields under Table gives
            // "./Fields/Field[@id='f1']/Properties/Property/Name[text()='Caption']/..".
            for (Element currentNode = node; currentNode != entityElement; currentNode = currentNode.getParent()) {
                if (currentNode.attribute("id") != null) {
                    nodePathBuilder.insert(0, String.format("/%s[@id='%s']", currentNode.getName(), currentNode.attributeValue("id")));
                } else if (currentNode.attributeValue("name") != null) {
                    nodePathBuilder.insert(0, String.format("/%s[@name='%s']", currentNode.getName(), currentNode.attributeValue("name")));
                } else {
                    nodePathBuilder.insert(0, String.format("/%s", currentNode.getName()));
                }
            }

            return "." + nodePathBuilder.toString() + propertyPath;
        }
        return "." + propertyPath;
    }

    /**
     * Same path shape as the Element overload, but built from the GOTNode model, with getNodeType
     * as each segment's tag.
     */
    public static String getPropertyPath(NodeProperty property) {
        // 格式：./ $ 实体节点[@id=实体节点的id]/子节点/Properties/Property/Name[text()="属性的name"]/..
        String propertyPath = String.format("/Properties/Property/Name[text()='%s']/..", property.getName());
        GOTNode node = property.getGOTNode();
        EntityNode entityNode = node.getEntity();
        if (node != entityNode) {
            StringBuilder nodePathBuilder = new StringBuilder();
            // The Element overload stops on object identity; this loop instead stops at the first
            // node whose id is non-blank and equal to the entity's id, so nodes without an id are
            // always walked past.
            for (GOTNode currentNode = node; !StringUtils.isNotBlank(currentNode.getId()) || !currentNode.getId().equals(entityNode.getId()); currentNode = currentNode.getParent()) {
                if (currentNode.getId() != null) {
                    nodePathBuilder.insert(0, String.format("/%s[@id='%s']", currentNode.getNodeType(), currentNode.getId()));
                } else if (currentNode.getName() != null) {
                    nodePathBuilder.insert(0, String.format("/%s[@name='%s']", currentNode.getNodeType(), currentNode.getName()));
                } else {
                    nodePathBuilder.insert(0, String.format("/%s", currentNode.getNodeType()));
                }
            }

            return "." + nodePathBuilder.toString() + propertyPath;
        }
        return "." + propertyPath;
    }

    /**
     * Returns null when the element or the name is null, or when no matching Property exists.
     */
    public static Element getProperty(Element element, String Name) {
        if (element == null) {
            return null;
        }

        if (Name == null) {
            return null;
        }

        // xpath
        String xpath = String.format("Properties/Property[Name='%s']", Name);
        // The XPath is relative to element, so only its own Properties/Property children are
        // searched. When several share the Name, selectSingleNode returns the first.
        Node node = element.selectSingleNode(xpath);

        if (node == null) {
            return null;
        }

        return (Element) node;
    }

    /**
     * getDataType, getTable and getForm make the same id-only call to GOTManager and never check
     * the entity kind, so they return the same element for the same id.
     */
    public static Element getDataType(String nodeId) {
        return ObjectContainer.getInstance(GOTManager.class).getEntity(nodeId);
    }

    public static Element getTable(String nodeId) {
        return ObjectContainer.getInstance(GOTManager.class).getEntity(nodeId);
    }

    /**
     * Unlike the id lookups, the by-name lookups restrict the search to one EntityType.
     */
    public static Element getTableByName(String name) {
        return ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, name);
    }

    public static Element getFormByName(String name) {
        return ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Form, name);
    }

    public static Element getForm(String nodeId) {
        return ObjectContainer.getInstance(GOTManager.class).getEntity(nodeId);
    }

    /**
     * Returns null for any data type whose type attribute is not "Component"; otherwise returns
     * the DataTypeArrayItem children of its DataTypeArray child.
     */
    public static List<Element> getComponentArrayItems(String componentId) {
        // 根据componentId获取对应的组件节点
        Element component = GOTHelper.getDataType(componentId);

        // 判断是否是组件
        if (!"Component".equals(component.attributeValue("type"))) {
            return null;
        }

        // 获取DataTypeArray
        return component.element("DataTypeArray").elements("DataTypeArrayItem");
    }

    /**
     * Follows the refentityid of each Extends property recursively until it reaches a data type
     * without one. For example, if A extends B and B extends C, it returns C.
     */
    public static Element getRootDataType(Element dataType) {

        // Every data type in the chain must have an Extends property, because its result is
        // dereferenced without a null check.
        String refId = GOTHelper.getProperty(dataType, "Extends").attributeValue("refentityid");
        if (refId == null) {
            return dataType;
        } else {
            return getRootDataType(GOTHelper.getDataType(refId));
        }

    }

    /**
     * Climbs from item, item itself included, and returns the first element whose tag is one of
     * the seven tags listed; Class is not among them.
     */
    public static Element getEntityElement(Element item) {
        String nodeName = item.getName();
        while (true) {
            if (nodeName.equals("Enum")
                    || nodeName.equals("DataType")
                    || nodeName.equals("Table")
                    || nodeName.equals("Menu")
                    || nodeName.equals("MenuItem")
                    || nodeName.equals("Form")
                    || nodeName.equals("Report")
                    ) {
                return item;
            } else if (nodeName.equals(null)) {
                return null;
            }
            item = item.getParent();
            nodeName = item.getName();
        }
    }

    public static File getEntityXmlPath(Element entityElement) {
        String entityId = entityElement.attributeValue("id");

        String createdLayer = entityElement.attributeValue("createdLayer");
        String modifiedLayer = entityElement.attributeValue("modifiedLayer");

        // 根据layerId解析文件的实际路径
        File gotDir;
        // Picks the GOT directory from the layer: app uses the solution's directory, plg the
        // plugin's, ext the solution's extension directory, and any other value that layer's own
        // directory.
        if ("app".equals(modifiedLayer)) {
            // For example, id "crm.300001" gives solution "crm". In the app, plg and ext branches
            // the id must contain a dot, or substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            String solutionName = entityId.substring(0, entityId.lastIndexOf("."));

            gotDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(solutionName);

        } else if ("plg".equals(modifiedLayer)) {
            String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));

            // The id prefix names a plugin here, so its definition is looked up to find the
            // solution that owns it.
            SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);

            gotDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solutionPluginDefinition.getSolutionName(), solutionPluginName);

        } else if ("ext".equals(modifiedLayer)) {
            // For an extension, the owning solution comes from the plugin definition when the
            // entity was created in a plugin, and from the id prefix otherwise.
            if ("plg".equals(createdLayer)) {
                String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));

                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                gotDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(solutionPluginDefinition.getSolutionName());
            } else {
                String solutionName = entityId.substring(0, entityId.lastIndexOf("."));

                gotDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(solutionName);
            }
        } else {
            gotDir = ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(modifiedLayer);
        }

        String entityName = entityElement.attributeValue("name");

        // The element name must be an EntityType constant, or valueOf throws
        // IllegalArgumentException. Every EntityType constant has a branch below.
        EntityType entityType = EntityType.valueOf(entityElement.getName());

        File entityXmlPath;

        if (entityType == EntityType.Enum) {
            // The leading slash does not make the child absolute: File(parent, child) joins it
            // under gotDir. XML paths use the full name attribute, dots included, unlike
            // getEntityJavaPath.
            entityXmlPath = new File(gotDir, String.format("/datadictionary/enums/%s.xml", entityName));
        } else if (entityType == EntityType.DataType) {
            entityXmlPath = new File(gotDir, String.format("/datadictionary/datatypes/%s.xml", entityName));
        } else if (entityType == EntityType.Table) {
            entityXmlPath = new File(gotDir, String.format("/datadictionary/tables/%s.xml", entityName));
        } else if (entityType == EntityType.Form) {
            entityXmlPath = new File(gotDir, String.format("/forms/%s.xml", entityName));
        } else if (entityType == EntityType.MenuItem) {
            entityXmlPath = new File(gotDir, String.format("/menuitems/%s.xml", entityName));
        } else if (entityType == EntityType.Menu) {
            entityXmlPath = new File(gotDir, String.format("/menus/%s.xml", entityName));
        } else if (entityType == EntityType.Report) {
            entityXmlPath = new File(gotDir, String.format("/reports/%s.xml", entityName));
        } else if (entityType == EntityType.Class) {
            entityXmlPath = new File(gotDir, String.format("/classes/%s.xml", entityName));
        } else {
            throw new ERPException(ERPExceptionType.WARN, "暂不支持的节点类型：" + entityType.name() + "  " + entityId);
        }
        return entityXmlPath;
    }

    public static File getEntityJavaPath(Element entityElement) {
        String entityId = entityElement.attributeValue("id");

        String createdLayer = entityElement.attributeValue("createdLayer");
        String modifiedLayer = entityElement.attributeValue("modifiedLayer");

        // 根据layerId解析文件的实际路径
        File sourcePackageDir;

        // Same layer branching as getEntityXmlPath, but it resolves source directories instead of
        // GOT directories.
        if ("app".equals(modifiedLayer)) {
            String solutionName = entityId.substring(0, entityId.lastIndexOf("."));

            sourcePackageDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(solutionName);

        } else if ("plg".equals(modifiedLayer)) {
            String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));

            SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);

            sourcePackageDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionName(), solutionPluginName);

        } else if ("ext".equals(modifiedLayer)) {
            if ("plg".equals(createdLayer)) {
                String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));

                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                sourcePackageDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(solutionPluginDefinition.getSolutionName());
            } else {
                String solutionName = entityId.substring(0, entityId.lastIndexOf("."));

                sourcePackageDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(solutionName);
            }
        } else {
            sourcePackageDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayer);
        }

        File entityJavaPath = null;

        String simpleEntityName = entityElement.attributeValue("name");

        // Only the last dotted segment names the Java file, for example "sales.Order" becomes
        // "Order".
        if (simpleEntityName.contains(".")) {
            simpleEntityName = simpleEntityName.substring(simpleEntityName.lastIndexOf(".") + 1);
        }

        EntityType entityType = EntityType.valueOf(entityElement.getName());

        // Menu has no branch here, so a Menu entity returns null, as does any other unlisted type.
        // Example: a Form named "sales.Order" maps to /forms/Order/Form_Order.java.
        if (entityType == EntityType.Enum) {
            entityJavaPath = new File(sourcePackageDir, String.format("/enums/%s.java", simpleEntityName));
        } else if (entityType == EntityType.DataType) {
            entityJavaPath = new File(sourcePackageDir, String.format("/datatypes/DataType_%s.java", simpleEntityName));
        } else if (entityType == EntityType.Table) {
            entityJavaPath = new File(sourcePackageDir, String.format("/tables/%s.java", simpleEntityName));
        } else if (entityType == EntityType.Form) {
            entityJavaPath = new File(sourcePackageDir, String.format("/forms/%s/Form_%s.java", simpleEntityName, simpleEntityName));
        } else if (entityType == EntityType.MenuItem) {
            entityJavaPath = new File(sourcePackageDir, String.format("/menuitems/MenuItem_%s.java", simpleEntityName));
        } else if (entityType == EntityType.Report) {
            entityJavaPath = new File(sourcePackageDir, String.format("/reports/%s/Report_%s.java", simpleEntityName, simpleEntityName));
        } else if (entityType == EntityType.Class) {
            entityJavaPath = new File(sourcePackageDir, String.format("/classes/%s.java", simpleEntityName));
        }

        return entityJavaPath;
    }

    public static String getEntityJavaPackage(Element entityElement) {

        // The package is built as a layer prefix followed by a type suffix, for example
        // "crm.layers.app.forms.Order" for Form "Order" with id "crm.400012" in the app layer.
        StringBuilder packageBuild = new StringBuilder();

        String entityId = entityElement.attributeValue("id");

        String createdLayer = entityElement.attributeValue("createdLayer");
        String modifiedLayer = entityElement.attributeValue("modifiedLayer");

        // 根据layerId确定包名前缀
        if ("app".equals(modifiedLayer)) {
            String solutionName = entityId.substring(0, entityId.lastIndexOf("."));

            packageBuild.append(solutionName).append(".layers.").append("app");

        } else if ("plg".equals(modifiedLayer)) {
            String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));


            // Unlike the path methods, the plg prefix is the plugin name itself, taken from the id
            // with no plugin definition lookup.
            packageBuild.append(solutionPluginName).append(".layers.").append("plg");

        } else if ("ext".equals(modifiedLayer)) {
            if ("plg".equals(createdLayer)) {
                String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));

                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);

                // An extension of a plugin entity is packaged under the plugin's solution, not
                // under the plugin.
                packageBuild.append(solutionPluginDefinition.getSolutionName()).append(".layers.").append("ext");

            } else {
                String solutionName = entityId.substring(0, entityId.lastIndexOf("."));

                packageBuild.append(solutionName).append(".layers.").append("ext");

            }
        } else {
            // Built-in layers use a fixed root, for example "dravedor.erp.layers.sys" for the layer
            // "sys".
            packageBuild.append("dravedor.erp.layers.").append(modifiedLayer);
        }

        String simpleEntityName = entityElement.attributeValue("name");

        if (simpleEntityName.contains(".")) {
            simpleEntityName = simpleEntityName.substring(simpleEntityName.lastIndexOf(".") + 1);
        }

        // valueOf throws IllegalArgumentException when the tag is not an EntityType constant.
        EntityType entityType = EntityType.valueOf(entityElement.getName());

        // Form and Report get a sub-package per entity, and the other listed types share one. Menu
        // and any other unlisted type return null rather than throwing as getEntityXmlPath does.
        if (entityType == EntityType.Enum) {
            packageBuild.append(".enums");
        } else if (entityType == EntityType.DataType) {
            packageBuild.append(".datatypes");
        } else if (entityType == EntityType.Table) {
            packageBuild.append(".tables");
        } else if (entityType == EntityType.Form) {
            packageBuild.append(String.format(".forms.%s", simpleEntityName));
        } else if (entityType == EntityType.MenuItem) {
            packageBuild.append(".menuitems");
        } else if (entityType == EntityType.Report) {
            packageBuild.append(String.format(".reports.%s", simpleEntityName));
        } else if (entityType == EntityType.Class) {
            packageBuild.append(".classes");
        } else {
            return null;
        }
        return packageBuild.toString();
    }

    /**
     * Both existence checks fetch their manager from ObjectContainer on every call and return its
     * answer directly.
     */
    public static boolean solutionExist(String solutionName) {
        return ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(solutionName);
    }

    public static boolean solutionPluginExist(String solutionName, String solutionPluginName) {
        return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(solutionPluginName);
    }

    /**
     * Maps an id to its entity type from the first two digits of the id's last dotted segment.
     */
    public static EntityType parseEntityType(String entityId) {

        String simpleEntityId = entityId;

        // A dot at index 0 is not treated as a separator, so ".1000" keeps its dot and the parse
        // below fails.
        if (entityId.indexOf(".") > 0) {
            simpleEntityId = entityId.substring(entityId.lastIndexOf(".") + 1, entityId.length());
        }

        // 实体id的前两位数字表示实体类型
        int prefix = Integer.parseInt(simpleEntityId.substring(0, 2));

        // Example: "crm.730005" becomes "730005" and then 73, which gives Report, as 70 does. Any
        // other two-digit number gives null, while a segment shorter than two characters or not
        // starting with two digits makes the parse above throw.
        switch (prefix) {
            case 10:
                return EntityType.Enum;
            case 20:
                return EntityType.DataType;
            case 30:
                return EntityType.Table;
            case 40:
                return EntityType.Form;
            case 50:
                return EntityType.MenuItem;
            case 60:
                return EntityType.Menu;
            case 70:
            case 73:
                return EntityType.Report;
            case 80:
                return EntityType.Class;
            default:
                return null;
        }
    }
}
