// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionEntityCombiner: merges a plug-in's
// copy of a solution entity into the solution's entity, in place. What the plug-in created or modified
// (createdLayer or modifiedLayer plg, matched by element name and id) replaces or joins the solution's
// nodes; the properties of such a node (matched by Name) and its plain leaf elements come with it.
// Everything else stays as the solution has it.
package dravedor.erp.framework.core.solution;

import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

public class SolutionEntityCombiner {
	public void combineEntity(Element solutionEntity, Element pluginEntity) {
		merge(solutionEntity, pluginEntity, byPlugin(pluginEntity));
	}

	private static boolean byPlugin(Element element) {
		return "plg".equals(element.attributeValue("createdLayer")) || "plg".equals(element.attributeValue("modifiedLayer"));
	}

	/** byPlugin: the node that owns the children without id was created or modified by the plug-in. */
	@SuppressWarnings("unchecked")
	private static void merge(Element target, Element source, boolean byPlugin) {
		for (Element child : (List<Element>) source.elements()) {
			String id = child.attributeValue("id");
			boolean property = id == null && "Property".equals(child.getName());
			Element match = null;
			for (Element candidate : (List<Element>) target.elements(child.getName())) {
				if (id != null ? id.equals(candidate.attributeValue("id"))
						: !property || Objects.equals(child.elementText("Name"), candidate.elementText("Name"))) {
					match = candidate;
					break;
				}
			}
			if (id != null ? byPlugin(child) : byPlugin && (property || child.elements().isEmpty())) {
				Element copy = child.createCopy();
				if (match == null) {
					target.add(copy);
				} else {
					List<Object> content = target.content();
					content.set(content.indexOf(match), copy);
				}
			} else if (match != null) {
				merge(match, child, id != null ? false : byPlugin);
			} else if (id == null && byPlugin) {
				target.add(child.createCopy());
			}
		}
	}
}
