// Stand-in for the host program (the designer IDE): serves its code editor (CodeOperationServer), starts the
// designer on the dravedor dir given as first argument (default "dravedor"), then runs one call per input line,
//   <service> <method> [arg ...]
// where <service> is an interface of dravedor.designer.services (its registered instance is called) or a class
// name with public static methods. An argument "@path" is the text of that file, "..." quotes one with blanks,
// null is null; lists, sets and arrays are comma separated, maps k=v,k=v, a File is its path. It prints each result or error and
// stops the designer at the end of the input.
package dravedor.host;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

public class Runner {
	public static void main(String[] args) throws Exception {
		File dravedorDir = new File(args.length > 0 ? args[0] : "dravedor");
		CodeOperationServer code = null;
		try {
			code = CodeOperationServer.serve(dravedorDir);
		} catch (Exception e) {
			System.out.println("CodeOperation not served: " + e);
		}
		try {
			DesignerServer.start(dravedorDir);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					System.out.println("> " + line.trim());
					try {
						System.out.println(text(call(line)));
					} catch (Throwable e) {
						Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
						System.out.println("ERROR " + cause);
						for (Throwable c = cause.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
							System.out.println("  caused by " + c);
						}
					}
				}
			}
		} finally {
			DesignerServer.stop();
			if (code != null) {
				code.close();
			}
		}
	}

	private static Object call(String line) throws Exception {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		Class<?> type = Class.forName(words.get(0).contains(".") ? words.get(0) : "dravedor.designer.services." + words.get(0));
		Object target = ObjectContainer.getInstance(type);
		Method[] methods = type.getMethods();
		// of overloads such as getEntity(String) and getEntity(EntityType), the enum one is taken when the word names a constant
		Arrays.sort(methods, Comparator.comparing(method -> !Arrays.stream(method.getParameterTypes()).anyMatch(Class::isEnum)));
		for (Method method : methods) {
			if (method.getName().equals(words.get(1)) && method.getParameterCount() == words.size() - 2
					&& (target != null || Modifier.isStatic(method.getModifiers())) && IntStream.range(0, words.size() - 2)
					.allMatch(i -> !method.getParameterTypes()[i].isEnum() || Arrays.stream(method.getParameterTypes()[i].getEnumConstants())
							.anyMatch(constant -> ((Enum<?>) constant).name().equals(words.get(i + 2))))) {
				Object[] values = new Object[method.getParameterCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = value(words.get(i + 2), method.getParameterTypes()[i]);
				}
				return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
			}
		}
		throw new NoSuchMethodException(String.format("%s.%s with %d arguments%s", type.getName(), words.get(1), words.size() - 2,
				target == null ? " (no registered instance)" : ""));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object value(String word, Class<?> type) throws Exception {
		String text = word.startsWith("@") ? new String(Files.readAllBytes(Paths.get(word.substring(1))), StandardCharsets.UTF_8) : word;
		if ("null".equals(word)) {
			return null;
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		} else if (type == String[].class) {
			return text.isEmpty() ? new String[0] : text.split(",");
		} else if (Collection.class.isAssignableFrom(type)) {
			List<String> items = text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(",")));
			return type.isAssignableFrom(List.class) ? items : new LinkedHashSet<>(items);
		} else if (type == File.class) {
			return new File(text);
		} else if (type == Map.class) {
			Map<String, String> map = new HashMap<>();
			for (String pair : text.isEmpty() ? new String[0] : text.split(",")) {
				map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			return map;
		}
		return text;
	}

	private static String text(Object result) {
		if (result instanceof Object[]) {
			return Arrays.deepToString((Object[]) result);
		} else if (result instanceof byte[]) {
			return ((byte[]) result).length + " bytes";
		}
		return String.valueOf(result);
	}
}
