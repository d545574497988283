/*
 * Empty implementation of the component data type service.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.ComponentDataTypeService;

public class ComponentDataTypeServiceImpl implements ComponentDataTypeService {
}
