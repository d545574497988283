package dravedor.designer.services;

/**
 * SVN版本库服务
 */
public interface SVNService {
}
