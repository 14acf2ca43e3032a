/*
 * Exposes the processor's non-static, non-private methods, from its own class up through each
 * superclass, as global JavaScript functions in a Rhino top-level scope. The constructor sets up
 * the standard objects and then registers one FunctionObject per method name, each routed to the
 * static callMethod and tagged with that name. When a script calls a function, callMethod reads
 * the tag back and finds a Java method with that name and the same argument count. It then invokes
 * that method on the processor and converts the result to a JavaScript value.
 */
package corelogic.spi.process.javascript;

import fenlevex.data.schema.Processor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;

/**
 * JavaScript를 해석해주는 오브젝트.
 * 
 */
public class BldExecuteShell extends ImporterTopLevel {

	private static final long serialVersionUID = -5638074146250193112L;

	private Processor processor;
	private Context ctx;
	
	public String getClassName() {
		return "BldExecuteShell";
	}
	
	public BldExecuteShell(Context ctx, Processor processor) {
		super(ctx);
		this.ctx = ctx;
		this.processor = processor;
		ctx.initStandardObjects(this);
		
		// Registration is keyed by name only, so overloads and overrides end up sharing one
		// property. The Java method that actually runs is chosen later, in callMethod.
		Class c = processor.getClass();
		do {
			registMethods(c.getDeclaredMethods());
			c = c.getSuperclass();
		} while(c != null);
	}
	
	private void registMethods(Method[] ms) {
		for(Method m : ms) {
			final int mod = m.getModifiers();
			if(Modifier.isStatic(mod) || Modifier.isPrivate(mod)) continue;
			final String methodName = m.getName();
			try {
				// Every wrapper points at the same static callMethod. Its (Context, Scriptable,
				// Object[], Function) signature makes Rhino pass the raw argument array instead of
				// converting arguments to declared types.
				final FunctionObject fo = new FunctionObject(methodName, 
		        	BldExecuteShell.class.getDeclaredMethod("callMethod", 
		            new Class[] { 
		        		Context.class 
						, Scriptable.class 
						, Object[].class
						, Function.class })
		            , this);
				// This associated value is the only way callMethod learns which processor method
				// the script called.
				fo.associateValue("methodName", methodName);
				put(methodName, this, fo);
				
			} catch(NoSuchMethodException nse) {
				nse.printStackTrace();
			}
		}
	}
	
	/**
	 * The search starts at the given class, so a subclass declaration is found before any
	 * superclass method with the same name and arity.
	 */
	private static Method getMethod(Class c, String methodName, Object[] args) {
		Class tmpClass = c;
		Method m = null;
		
		do {
			m = getMethod(tmpClass.getDeclaredMethods(), methodName, args);
			if(m != null) return m;
			
			tmpClass = tmpClass.getSuperclass();
		} while(tmpClass != null);
		
		return m;
	}
	
	/**
	 * Parameter types are not compared: among overloads with equal arity, the first one in
	 * getDeclaredMethods order wins.
	 */
	private static Method getMethod(final Method[] ms, final String methodName, final Object[] args) {
		for(Method m : ms) {
			final int mod = m.getModifiers();
			if(Modifier.isStatic(mod) || Modifier.isPrivate(mod)) continue;
			if(methodName.equals(m.getName()) && m.getParameterTypes().length == args.length) {
				return m;
			}
		}
		 
		return null;
	}

	public static Object callMethod(
			final Context cx  
			, final Scriptable thisObj
			, final Object[] args
            , final Function funObj) 
	throws Exception {  
		FunctionObject fo = (FunctionObject)funObj;
		String methodName = (String)fo.getAssociatedValue("methodName");
		
		BldExecuteShell shell = (BldExecuteShell)thisObj;
		Method method = getMethod(shell.processor.getClass(), methodName, args);
		method.setAccessible(true);
		// Arguments go to the Java method exactly as Rhino supplied them.
		Object result = method.invoke(shell.processor, args);
		return method.getReturnType() == Void.TYPE ? Context.getUndefinedValue() : Context.javaToJS(result, thisObj);
    }
}
