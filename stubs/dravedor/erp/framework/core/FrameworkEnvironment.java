// Stand-in for the maker's dravedor.erp.framework.core.FrameworkEnvironment (the dravedor dir, without the container).
package dravedor.erp.framework.core;

import java.io.File;

public class FrameworkEnvironment {
	/** The dravedor dir: System property g3.dir. */
	public static File getDravedorDir() {
		return new File(System.getProperty("g3.dir", "."));
	}

	/** The server container: dravedor dir/Project/Server/DravedorERP. */
	public static File getContainerDir() {
		return new File(getDravedorDir(), "Project/Server/DravedorERP");
	}

	/** The client layers folder: dravedor dir/Project/Client/DravedorERP/layers. */
	public static File getClientLayersDir() {
		return new File(getDravedorDir(), "Project/Client/DravedorERP/layers");
	}
}
