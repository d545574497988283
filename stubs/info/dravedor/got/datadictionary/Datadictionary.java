// Stand-in for the maker's info.dravedor.got.datadictionary.Datadictionary: the GOT tables as info.dravedor.got.Table.
package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

import java.util.Collection;

import org.dom4j.Element;

public interface Datadictionary {
	/** The table defined by a Table entity element; null for null. */
	Table parseTable(Element tableElement);

	/** The GOT table of that name; throws if there is none. */
	Table readerTable(String tableName);

	/** All Table entity elements of the model. */
	Collection<Element> getTableElements();
}
