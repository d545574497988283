/*
 * Plain data holder with public fields and no behaviour.
 */
package dravedor.designer.svn;

/**
 * 一次提交中变更的路径
 */
public class LogEntryPath {

    public String path;
    public String copyPath;
    /**
     * 变更类型：A新增、D删除、M修改、R替换
     */
    public char type;
}
