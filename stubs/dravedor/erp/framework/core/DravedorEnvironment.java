// Stand-in for the maker's dravedor.erp.framework.core.DravedorEnvironment (paths of the running dravedor dir).
package dravedor.erp.framework.core;

import java.io.File;

public class DravedorEnvironment {
	public File getDravedorDir() {
		return FrameworkEnvironment.getDravedorDir();
	}

	public File getContainerDir() {
		return FrameworkEnvironment.getContainerDir();
	}
}
