/*
 * Checks edit permission on the solution first, then delegates to the shared layered id generator,
 * passing the absolute path of the solution's id file and the solution name.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.GOTLayeredIdGeneratorImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * 方案GOT分配标识器的默认实现：从方案的got/Ids.xml分配"方案名.编号"
 */
public class SolutionGOTIdGeneratorImpl implements SolutionGOTIdGenerator {
	@Override
	public String getId(String solutionName, EntityType type) {
		// Without edit permission no id is produced; the call throws a WARN-level ERPException
		// instead of returning a value.
		if (!ObjectContainer.getInstance(SolutionAuthorizationManager.class).canEdit(solutionName))
			throw new ERPException(ERPExceptionType.WARN, String.format("您并没有%s方案的编辑权限！", solutionName));
		// The id file sits under the solution's model directory, so the solution must resolve
		// through SolutionDefinitionManager at this point.
		String pathIds = new File(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName).getSolutionModelDir(), "got/Ids.xml").getAbsolutePath();
		return GOTLayeredIdGeneratorImpl.nextId(pathIds, type, solutionName);
	}
}
