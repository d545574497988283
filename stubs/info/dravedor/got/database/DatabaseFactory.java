// Stand-in for the maker's info.dravedor.got.database.DatabaseFactory: the connection of a data area comes from
// <container>/WEB-INF/config/DataArea.xml, <data-area name="..."> with <property name="url|username|password|driverClassName">.
package info.dravedor.got.database;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DatabaseFactory {
	public static Database createDatabaseFromDataArea(String dataAreaName, DatabaseConfig config) {
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/DataArea.xml");
		Element area;
		try {
			area = (Element) new SAXReader().read(file).getRootElement()
					.selectSingleNode(String.format("//data-area[@name='%s']", dataAreaName));
		} catch (DocumentException e) {
			throw new IllegalStateException("读取数据区配置错误：" + file, e);
		}
		if (area == null)
			throw new IllegalStateException(String.format("%s中不存在数据区【%s】", file, dataAreaName));
		// Connections are opened on first use, not here.
		DriverManagerDataSource dataSource = new DriverManagerDataSource(property(area, "url"), property(area, "username"),
				StringUtils.defaultString(property(area, "password")));
		String driver = property(area, "driverClassName");
		if (StringUtils.isNotBlank(driver))
			dataSource.setDriverClassName(driver);
		return new Database(dataSource, config);
	}

	private static String property(Element area, String name) {
		Node node = area.selectSingleNode(String.format("property[@name='%s']", name));
		return node == null ? null : node.getText().trim();
	}
}
