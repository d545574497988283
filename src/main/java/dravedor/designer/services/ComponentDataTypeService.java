package dravedor.designer.services;

/**
 * 组件数据类型服务
 */
public interface ComponentDataTypeService {
}
