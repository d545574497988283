// Stand-in for the maker's info.dravedor.got.utils.FileUtils: the commons-io file helpers.
package info.dravedor.got.utils;

public class FileUtils extends org.apache.commons.io.FileUtils {
}
