package dravedor.designer.services;

/**
 * GOT解析服务
 */
public interface ResolverService {
}
