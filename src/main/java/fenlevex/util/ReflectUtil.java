package fenlevex.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls methods by name. The method is the first public one with that name and as many
 * parameters as there are arguments.
 */
public class ReflectUtil {

	/**
	 * Calls the method of the named class: a static method directly, any other on a new
	 * instance made with the public no-arg constructor.
	 */
	public static Object invoke(String className, String methodName, Object[] args) throws Exception {
		Class<?> cls = Class.forName(className);
		Method method = findMethod(cls, methodName, args.length);
		// Each call on an instance method gets a fresh object, so no state carries over between
		// calls.
		Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
		return method.invoke(target, args);
	}

	/**
	 * Calls the method on the given object.
	 */
	public static Object invoke(Object target, String methodName, Object[] args) throws Exception {
		return findMethod(target.getClass(), methodName, args.length).invoke(target, args);
	}

	/**
	 * Matches by name and argument count only, not by parameter types. With overloads of equal
	 * arity, the one getMethods lists first wins, and that order is unspecified.
	 */
	private static Method findMethod(Class<?> cls, String name, int argCount) throws NoSuchMethodException {
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == argCount)
				return method;
		}
		throw new NoSuchMethodException(cls.getName() + "." + name + " with " + argCount + " parameters");
	}
}
