// Stand-in for the maker's dravedor.erp.gotmodel.core.EntityType (GOT entity kinds; names equal the entity root element names).
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

public enum EntityType {
	Enum, DataType, Table, Form, MenuItem, Menu, Report, Class;

	public static Stream<EntityType> stream() {
		return Arrays.stream(values());
	}
}
