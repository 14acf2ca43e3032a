/*
 * Validates objects against Commons Validator forms loaded from every .xml file in a rule
 * directory, and emits matching client-side JavaScript. validate runs a named form on a model and
 * turns failed actions into a ValidationException whose DataSet maps property names to formatted
 * messages. generateJS writes, for each requested form, a JSON-like array of field rules plus each
 * distinct validator's JavaScript function body. As a Selector, runSelectJob polls the directory
 * while running and reloads the rules when the sum of the XML files' modification times changes.
 * start must run before validate, since resources stays null until the first load.
 */
package coreview.validation;

import fenlevex.CoreApplication;
import fenlevex.MessageBox;
import fenlevex.MessageHolder;
import fenlevex.data.DataSet;
import fenlevex.http.ValidationException;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;
import fenlevex.service.validation.DataValidationService;
import fenlevex.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.validator.Arg;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.Form;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.commons.validator.ValidatorException;
import org.apache.commons.validator.ValidatorResources;
import org.apache.commons.validator.ValidatorResult;
import org.apache.commons.validator.ValidatorResults;
import org.apache.commons.validator.Var;
import org.xml.sax.SAXException;

public class ApacheCommonValidation
	extends AbstractService
	implements DataValidationService, Selector, CoreService {

	/**
	 * Replaced as a whole by each successful load; null before start.
	 */
	private ValidatorResources resources;
	
	private long reloadCheckTimeSec = 3;
	
	/**
	 * Holds a sum of lastModified values, not a maximum; a sum differing from the last one loaded
	 * triggers a reload.
	 */
	private long lastFileChangedTime = 0;
	
	private String ruleDir;
	
	
	public void setRuleDir(String ruleDir) {
		this.ruleDir = ruleDir;
	}
	
	public void setReloadCheckTimeSec(long second) {
		// Values of 1 or less are ignored and the interval stays at its current value (3 by
		// default).
		if (second > 1) {
			reloadCheckTimeSec = second;
		}
	}
	
	/**
	 * @see fenlevex.service.validation.DataValidationService#validate(java.lang.String, java.lang.Object)
	 */
	public void validate(String formName, Object model) throws ValidationException {
		Validator validator = new Validator(resources, formName);
		try {
			// Commons Validator passes parameters to validation methods by the declared parameter
			// class name, so rules declaring java.lang.Object receive the model.
			validator.setParameter("java.lang.Object",model); 
			ValidatorResults results = validator.validate(); 
			// printResults returns the exception instead of throwing it; null means every action
			// passed.
			ValidationException e = printResults(formName, model, results, resources);
			if (e!=null) {
				throw e;
			}
		} catch (ValidatorException ve) { 
			// Only the message survives the wrapping; the original cause is dropped.
			throw new ValidationException(ve.getMessage()); 
		} 						
	}
	
	/**
	 * Builds unquoted keys with quoted values in map iteration order, e.g. vars min=1 and max=9
	 * give min:"1",max:"9".
	 */
	private String getMap2JSON(Map map) {
		StringBuffer buf = new StringBuffer();
		Set<Map.Entry> set = map.entrySet();
		for (Map.Entry me : set) {
			if (buf.length() >0) {
				buf.append(",") ;
			}
			buf.append(me.getKey()).append(":").append("\"").append(((Var) me.getValue()).getValue()).append("\"");
		}
		
		return buf.toString();
	}
	
	public void generateJS(String formName, PrintWriter pw) {
		// formName may list several forms separated by commas; each produces its own
		// validationFormJSON entry.
		String[] forms = formName.split(",");
		int formCnt = forms.length;
		
		Map<String, String> jsMap = new HashMap<String, String>();
		StringBuffer jsBuf = new StringBuffer();
		
		for (int i=0; i<formCnt; i++) {
			pw.println("validationFormJSON['" + forms[i] + "'] = ");
			pw.print("[");
			Form form = resources.getForm(Locale.getDefault(), forms[i]);
			
			List<Field> fields = form.getFields();
			int count = 0;
			for (Field f : fields) {
				
				String propertyNm = f.getProperty();
				
				String depends = f.getDepends();
				
				String[] dependArray = StringUtil.split(depends, ",");
				for (String depend : dependArray) {

					// One JSON object is written per field and per dependency whose action has a
					// JavaScript function name; other actions are skipped entirely.
					ValidatorAction action = resources.getValidatorAction(depend);
					
					String jsFnNm = action.getJsFunctionName();
					if (jsFnNm != null) {
						
						// 자바스크립트 functions 를 생성한다.
						String js = action.getJavascript();
						if (js != null) {
							String nm = jsMap.get(action.getName());
							// jsMap deduplicates by action name across all forms, so each function
							// body is appended once to jsBuf and printed after every form array.
							if (nm == null) {
								jsBuf.append("\n").append(js);
								jsMap.put(action.getName(),action.getName());
							}
						}
						
						String message = getMsgString(action.getMsg());
						
						List<String> args = new ArrayList<String>();
						try {
							// Collects arg keys from 0 up to 9 and stops at the first exception,
							// such as a missing arg, so a gap ends the list; with none, the
							// property name becomes argument {0}.
							for (int k=0; k<10; k++) {
								Arg a = f.getArg(k);
								String key = a.getKey();
								
								String data = getMsgString(key);
								args.add(data);  //패턴에 들어가는 변수 설정
							}
						} catch(Exception e) {
							//ignore
						}
						if (args.size()==0) {
							args.add(propertyNm);
						}
						// With message "{0} is required" and arg 0 resolving to "Name", errMsg is
						// "Name is required".
						String errMsg = MessageFormat.format(message,args.toArray());
						
						Map varMap = f.getVars();
						String vars = getMap2JSON(varMap);
						
						// 자바스크립트에 Json 포멧으로 정보생성
						if (count > 0) {
							pw.print(",");
						}
						pw.print("{");
						
						pw.print("name:\"" + propertyNm + "\"");
						pw.print(",msg:\"" + errMsg + "\"");
						pw.print(",fn:\"" + jsFnNm + "\"");
						
						if (vars.length() > 0) {
							pw.print(",vars:{" + vars + "}");
						}
						
						pw.print("}");
							
						count++;
					}
				}
			}
			pw.println("];");
		}
		pw.println(jsBuf.toString());
	}
	
	private String getMsgString(String key) {
		MessageHolder msg = MessageBox.getMessageHolder();
		// Looks the key up in the validation.msg group and falls back to the key itself when no
		// text is found.
		String msgTxt = msg.getMessage("validation.msg", key);
		if (msgTxt == null) {
			msgTxt = key;
		}
		return msgTxt;
	}

	

	/**
	 * Walks every property with results and each action recorded for it; every failed action adds
	 * one formatted message, built the same way as in generateJS.
	 */
	private ValidationException printResults(String formName, Object bean, ValidatorResults results, ValidatorResources resources) {

		boolean success = true;
		Form form = resources.getForm(Locale.getDefault(), formName); 
		Iterator propertyNames = results.getPropertyNames().iterator(); 
		DataSet msg = new DataSet();
		
		while (propertyNames.hasNext()) { 
			String propertyName = (String)propertyNames.next();
			Field f = form.getField(propertyName);
			
			ValidatorResult result = results.getValidatorResult(propertyName); 
			Map actionMap = result.getActionMap(); 
			Iterator keys = actionMap.keySet().iterator(); 
			int pos = 0;
			while (keys.hasNext()) { 
				String actName = (String)keys.next(); 
				
				ValidatorAction action = resources.getValidatorAction(actName); 
				
				if (!result.isValid(actName)) { 
					success = false;
					
					f = form.getField(propertyName);
					
					String message = getMsgString(action.getMsg());
					
					List<String> args = new ArrayList<String>();
					try {
						for (int i=0; i<10; i++) {
							Arg a = f.getArg(i);
							String key = a.getKey();
							
							String data = getMsgString(key);
							
							args.add(data);  //패턴에 들어가는 변수 설정
						}
					} catch(Exception e) {
						//ignore
					}
					if (args.size()==0) {
						args.add(propertyName);
					}
					String errMsg = MessageFormat.format(message,args.toArray());
						
					
					msg.add(propertyName, errMsg);
					
				} 
			}
		} 		
		
		if (!success) {
			return new ValidationException(msg);
		}
		
		return null;
	}
	
	
	private void load() throws IOException, SAXException {
		
		
		File f = new File(ruleDir);
		
		long checkTime = 0L;
		
		// When the directory is missing, resources are left as they were and lastFileChangedTime
		// becomes 0.
		if (f.exists()) {
		 
			FilenameFilter filefilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Only names ending in .xml are loaded, and their timestamps are summed for
					// change detection.
					return (name.endsWith(".xml"))?true: false;
				}
			};
	
			URL[] urls = null;
			File[] files = f.listFiles(filefilter);
			
			urls = new URL[files.length];
			
			int cnt = 0;
											
			for (File metaFile : files) {
				urls[cnt] = metaFile.toURL(); 
				cnt++;
				
				checkTime +=  metaFile.lastModified();
			}
			resources = new ValidatorResources(urls);
		}
		
		lastFileChangedTime = checkTime;
		
		Logger.info.println("<ApacheCommonValidation> load");
	}

	
	@Override
	public long runSelectJob() throws InterruptedException {
		// Returns -1 instead of a delay unless started (start sets 2, stop sets 0).
		if (status != 2) return -1L;
		
		File f = new File(ruleDir);
		long checkTime = 0L;
		if (f.exists()) {
			File[] files = f.listFiles(); 
										
			for (File useFile : files) { 
				if (useFile.getName().indexOf(".xml") >=0) {
					checkTime +=  useFile.lastModified();
				}
			}
		}
		
		// If load throws before storing the new sum, lastFileChangedTime keeps its old value and
		// the reload is tried again on the next poll.
		if (lastFileChangedTime != checkTime) {
			try {
				load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 
		// The delay is in milliseconds, e.g. 3 seconds gives 3000.
		return 1000*this.reloadCheckTimeSec;
	}

	@Override
	public void start() throws Exception {
		if (ruleDir == null) {
			// Default rule directory under FENLEVEX_CONFIG_HOME when none was configured.
			ruleDir = CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME") + "/web/form-validation";
		}
		// Loading before setting the status and registering means validate has resources and the
		// first poll compares against current timestamps.
		load();
		
		status = 2;
		CoreApplication.getInstance().getSelectorPool().addSelector(this);
	}


	@Override
	public void stop() throws Exception {
		// Later polls then return -1 and no longer check the directory.
		status = 0;
	}

}
