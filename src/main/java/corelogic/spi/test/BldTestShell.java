/*
 * Provides a Rhino top-level scope for test scripts, with assertEquals and assertTrue as global
 * functions. A failing assertion does not stop the script. Instead it appends a line to a
 * per-scope buffer, and getErrorMsg returns that buffer after the run, or null when nothing
 * failed.
 */
package corelogic.spi.test;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript를 해석해주는 오브젝트.
 * 
 */
public class BldTestShell extends ImporterTopLevel {

	private static final long serialVersionUID = -5638074146250193112L;

	private Context ctx;
	
	public String getClassName() {
		return "BldTestShell";
	}
	
	private StringBuffer errMsg = new StringBuffer();
	
	public BldTestShell(Context ctx) {
		super(ctx);
		this.ctx = ctx;
		ctx.initStandardObjects(this);
		
		// defineFunctionProperties binds these names to the public static methods of the same name
		// with Rhino's varargs signature. DONTENUM hides them from for-in enumeration.
		String[] names = {"assertEquals", "assertTrue"};
		defineFunctionProperties(names, BldTestShell.class, 
		ScriptableObject.DONTENUM);
	}
	
	/**
	 * Messages are joined by newlines, and the first one has no leading newline.
	 */
	private void setErrorMsg(String msg) {
		if(errMsg.length() != 0) {
			errMsg.append("\n");
		}
		
		errMsg.append(msg);
	}
	
	public String getErrorMsg() {
		if(errMsg.length() != 0) return errMsg.toString();
		return null;
	}
	
	/**
	 * Compares string forms, so 1 and "1" count as equal. Two arguments mean (expected, actual),
	 * three mean (message, expected, actual), and any other count is ignored.
	 */
	public static void assertEquals(Context cx, Scriptable thisObj, 
            Object[] args, Function funObj) {
		BldTestShell shell = (BldTestShell)thisObj;
		
		try {
			if(args.length == 2) {
				if(!args[0].toString().equals(args[1].toString())) {
					shell.setErrorMsg("expected:" + args[0] + " actual:" + args[1]);
				}
			} else if(args.length == 3) {
				String msg = args[0].toString();
				if(!args[1].toString().equals(args[2].toString())) {
					shell.setErrorMsg(msg + " " 
							+ "expected:" + args[1] + " actual:" + args[2]);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			shell.setErrorMsg(e.toString());
		}
	}

	/**
	 * Two arguments mean (message, condition) and one means (condition). A non-Boolean condition
	 * throws ClassCastException, which the catch below records as the failure text.
	 */
	public static void assertTrue(Context cx, Scriptable thisObj, 
	        Object[] args, Function funObj) {
		System.out.println("assetTrue");
		BldTestShell shell = (BldTestShell)thisObj;
		
		try {
			if(args.length == 2) {
				String msg = args[0].toString();
				Boolean bool = (Boolean)args[1];
				if(!bool.booleanValue()) {
					shell.setErrorMsg(msg + " fail");
				}
			} else if(args.length == 1) {
				System.out.println("===========" + args[0]);
				Boolean bool = (Boolean)args[0];
				if(!bool.booleanValue()) {
					shell.setErrorMsg("fail");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			shell.setErrorMsg(e.toString());
		}
	}
	
	
}
