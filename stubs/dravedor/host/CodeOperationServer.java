// Stand-in for the host program's code editor service (the designer IDE): serves
// dravedor.designer.rmi.CodeOperation over RMI on 127.0.0.1 at port PortPrefix*10+9 (conf/environment.cfg),
// bound as "code". It answers from the generated Java sources under Project/Server/DravedorERP/src: a type
// a.b.C is the file a/b/C.java there, its superclass is found through its extends clause and imports.
package dravedor.host;

import dravedor.designer.rmi.CodeOperation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.io.SAXReader;

public class CodeOperationServer implements CodeOperation {
	/** A method header: modifiers, return type, name, parameters, optional throws, then its body. */
	private static final Pattern METHOD = Pattern.compile(
			"((?:(?:public|protected|private|static|final|abstract|synchronized)\\s+)*)(?!(?:new|else|return|public|protected|private|static|final|abstract|synchronized)\\b)"
					+ "([\\w.$<>\\[\\], ?]+?)\\s+(\\w+)\\s*\\(([^()]*)\\)\\s*(?:throws\\s+[\\w.,\\s]+)?\\{");

	private static final Map<String, Integer> MODIFIERS = Map.of("public", Modifier.PUBLIC, "protected", Modifier.PROTECTED,
			"private", Modifier.PRIVATE, "static", Modifier.STATIC, "final", Modifier.FINAL, "abstract", Modifier.ABSTRACT,
			"synchronized", Modifier.SYNCHRONIZED);

	private final File srcDir;

	private Registry registry;

	public CodeOperationServer(File dravedorDir) {
		this.srcDir = new File(dravedorDir, "Project/Server/DravedorERP/src");
	}

	/** Creates the registry on 127.0.0.1 and binds the service as "code". */
	public static CodeOperationServer serve(File dravedorDir) throws Exception {
		String prefix = new SAXReader().read(new File(dravedorDir, "conf/environment.cfg")).getRootElement()
				.selectSingleNode("./Property[@name='PortPrefix']").getText().trim();
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		CodeOperationServer server = new CodeOperationServer(dravedorDir);
		server.registry = LocateRegistry.createRegistry(Integer.parseInt(prefix) * 10 + 9, null, loopback);
		server.registry.bind("code", UnicastRemoteObject.exportObject(server, 0, null, loopback));
		return server;
	}

	/** Unbinds and stops serving. */
	public void close() throws NoSuchObjectException {
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	/** Checks that the type, and the method when one is named, exist: the editor shows them. */
	@Override
	public void openMethodInEditor(String typeName, String methodName, String[] parameterTypes) throws RemoteException {
		String text = read(typeName);
		if (methodName != null && find(text, methodName, parameterTypes) == null) {
			throw new RemoteException(String.format("%s中没有方法%s", typeName, methodName));
		}
		System.out.println(String.format("[code] open %s%s", typeName, methodName == null ? "" : "#" + methodName));
	}

	/** Removes the method, with its annotations, from the type's source file. */
	@Override
	public void deleteMethod(String typeName, String methodName, String[] parameterTypes) throws RemoteException {
		String text = read(typeName);
		Matcher m = find(text, methodName, parameterTypes);
		if (m == null) {
			throw new RemoteException(String.format("%s中没有方法%s", typeName, methodName));
		}
		int start = m.start();
		// take the annotations and the indentation before the header along
		Matcher before = Pattern.compile("(?:\\s*@\\w+(?:\\([^)]*\\))?)*\\s*$").matcher(text.substring(0, start));
		if (before.find()) {
			start = before.start();
		}
		write(typeName, text.substring(0, start) + text.substring(bodyEnd(text, m.end() - 1)));
	}

	/** Adds to the type a method that overrides the superclass method and calls it. */
	@Override
	public void overrideMethod(String typeName, String methodName, String nodeName, String[] parameterTypes) throws RemoteException {
		String text = read(typeName);
		if (find(text, methodName, parameterTypes) != null) {
			throw new RemoteException(String.format("%s中已有方法%s", typeName, methodName));
		}
		for (String superType = superType(typeName, text); superType != null; superType = superType(superType, read(superType))) {
			String superText = read(superType);
			Matcher m = find(superText, methodName, parameterTypes);
			if (m != null) {
				List<String> names = new ArrayList<>();
				for (String parameter : parameters(m.group(4))) {
					names.add(parameter.substring(parameter.lastIndexOf(' ') + 1));
				}
				String modifiers = m.group(1).replace("abstract", "").trim().replaceAll("\\s+", " ");
				String call = String.format("super.%s(%s);", methodName, String.join(", ", names));
				String body = m.group(1).contains("abstract") ? "throw new UnsupportedOperationException();"
						: "void".equals(m.group(2).trim()) ? call : "return " + call;
				String method = String.format("\n\t@Override\n\t%s%s %s(%s)\n\t{\n\t\t%s\n\t}\n", modifiers.isEmpty() ? "" : modifiers + " ",
						m.group(2).trim(), methodName, m.group(4).trim(), body);
				String withImports = imports(text, superText);
				int end = withImports.lastIndexOf('}');
				write(typeName, withImports.substring(0, end) + method + withImports.substring(end));
				return;
			}
		}
		throw new RemoteException(String.format("%s的父类中没有方法%s", typeName, methodName));
	}

	/** The public and protected methods of the superclasses that the type does not declare itself. */
	@Override
	public List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String typeName, String nodeName) throws RemoteException {
		String text = read(typeName);
		List<Map<String, Object>> own = methods(text);
		List<Map<String, Object>> result = new ArrayList<>();
		for (String superType = superType(typeName, text); superType != null; superType = superType(superType, read(superType))) {
			for (Map<String, Object> method : methods(read(superType))) {
				int modifier = (Integer) method.get("modifier");
				if ((Modifier.isPublic(modifier) || Modifier.isProtected(modifier)) && !Modifier.isStatic(modifier)
						&& !Modifier.isFinal(modifier) && !contains(own, method) && !contains(result, method)) {
					result.add(method);
				}
			}
		}
		return result;
	}

	/** The methods the type declares. */
	@Override
	public List<Map<String, Object>> getTypeImplementMethods(String entityName, String typeName, String nodeName) throws RemoteException {
		return methods(read(typeName));
	}

	private File file(String typeName) {
		return new File(srcDir, typeName.replace('.', '/') + ".java");
	}

	private String read(String typeName) throws RemoteException {
		try {
			return new String(Files.readAllBytes(file(typeName).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RemoteException("没有类型的源文件：" + file(typeName), e);
		}
	}

	private void write(String typeName, String text) throws RemoteException {
		try {
			Files.write(file(typeName).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RemoteException("不能写入源文件：" + file(typeName), e);
		}
	}

	/** The methods in the text, each as name, modifier (Modifier bits) and parameterTypes. */
	private static List<Map<String, Object>> methods(String text) {
		List<Map<String, Object>> result = new ArrayList<>();
		Matcher m = METHOD.matcher(text);
		for (int from = 0; m.find(from); from = bodyEnd(text, m.end() - 1)) {
			Map<String, Object> method = new HashMap<>();
			int modifier = 0;
			for (String word : m.group(1).trim().split("\\s+")) {
				modifier |= MODIFIERS.getOrDefault(word, 0);
			}
			method.put("name", m.group(3));
			method.put("modifier", modifier);
			method.put("parameterTypes", types(m.group(4)));
			result.add(method);
		}
		return result;
	}

	/** The header of the named method whose parameter types match (any, when none are given). */
	private static Matcher find(String text, String methodName, String[] parameterTypes) {
		Matcher m = METHOD.matcher(text);
		for (int from = 0; m.find(from); from = bodyEnd(text, m.end() - 1)) {
			if (m.group(3).equals(methodName) && (parameterTypes == null || sameTypes(types(m.group(4)), parameterTypes))) {
				return m;
			}
		}
		return null;
	}

	private static String[] types(String parameterList) {
		List<String> types = new ArrayList<>();
		for (String parameter : parameters(parameterList)) {
			types.add(parameter.substring(0, parameter.lastIndexOf(' ')));
		}
		return types.toArray(new String[0]);
	}

	/** Same count and, once generics, packages and blanks are dropped, the same type names. */
	private static boolean sameTypes(String[] a, String[] b) {
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (!simple(a[i]).equals(simple(b[i]))) {
				return false;
			}
		}
		return true;
	}

	private static String simple(String type) {
		String erased = type.replaceAll("<.*>", "").replaceAll("\\bfinal\\b|\\s", "");
		return erased.substring(erased.lastIndexOf('.') + 1);
	}

	private static boolean contains(List<Map<String, Object>> methods, Map<String, Object> method) {
		return methods.stream().anyMatch(m -> m.get("name").equals(method.get("name"))
				&& sameTypes((String[]) m.get("parameterTypes"), (String[]) method.get("parameterTypes")));
	}

	/** The declared parameters ("type name"), split at the commas outside of generics. */
	private static List<String> parameters(String parameterList) {
		List<String> result = new ArrayList<>();
		int depth = 0, start = 0;
		String list = parameterList.replaceAll("@\\w+\\s*", "").trim() + ",";
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			depth += c == '<' ? 1 : c == '>' ? -1 : 0;
			if (c == ',' && depth == 0) {
				if (!list.substring(start, i).trim().isEmpty()) {
					result.add(list.substring(start, i).trim().replaceAll("\\s+", " "));
				}
				start = i + 1;
			}
		}
		return result;
	}

	/** The index after the brace that closes the one at open, skipping strings, chars and comments. */
	private static int bodyEnd(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				for (i++; i < text.length() && text.charAt(i) != c; i++) {
					i += text.charAt(i) == '\\' ? 1 : 0;
				}
			} else if (text.startsWith("//", i)) {
				i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
			} else if (text.startsWith("/*", i)) {
				i = text.indexOf("*/", i) < 0 ? text.length() : text.indexOf("*/", i) + 1;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return i + 1;
			}
		}
		return text.length();
	}

	/** The superclass of the type when its source is here, else null. */
	private String superType(String typeName, String text) {
		Matcher m = Pattern.compile("class\\s+\\w+(?:<[^{]*?>)?\\s+extends\\s+([\\w.]+)").matcher(text);
		if (!m.find()) {
			return null;
		}
		String name = m.group(1);
		if (!name.contains(".")) {
			Matcher imported = Pattern.compile("import\\s+([\\w.]+\\." + name + ")\\s*;").matcher(text);
			name = imported.find() ? imported.group(1) : typeName.substring(0, typeName.lastIndexOf('.') + 1) + name;
		}
		return file(name).isFile() ? name : null;
	}

	/** The text with the superclass's imports it lacks added after its own package line. */
	private static String imports(String text, String superText) {
		StringBuilder missing = new StringBuilder();
		Matcher m = Pattern.compile("(?m)^import\\s+[\\w.*]+\\s*;").matcher(superText);
		while (m.find()) {
			if (!text.contains(m.group())) {
				missing.append('\n').append(m.group());
			}
		}
		int line = text.indexOf(';', text.indexOf("package")) + 1;
		return missing.length() == 0 || text.indexOf("package") < 0 ? text : text.substring(0, line) + missing + text.substring(line);
	}
}
