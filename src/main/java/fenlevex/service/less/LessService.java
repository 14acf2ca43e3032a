/*
 * Keeps configured .less files compiled to .css next to them. startService walks the configured
 * files and folders under the web document root and records each .less file it finds in
 * checkFileMap. If it finds at least one, it builds one LessCompiler from the env and less
 * scripts, can compile everything once, and registers itself with the selector pool. Each
 * runSelectJob then compares every recorded file's modification time with the stored one and
 * recompiles the files that differ. After stopService, runSelectJob returns -1 instead of a delay.
 */
package fenlevex.service.less;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.UserDaemonService;
import fenlevex.util.CollectionFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.lesscss.LessCompiler;
import org.lesscss.LessException;

public class LessService extends UserDaemonService implements Selector {
	private final  String LOGID = "<LessService> ";
	/**
	 * Read once when the object is built; every configured path is appended to this root.
	 */
	protected final String DOCUMENT_ROOT = (String)CoreApplication.getInstance().getAttribute("WEB_DOCUMENT_ROOT");
	
	//등록된 less 파일의 pathWithoutExt, lastmodified 정보를 관리하는 map
	private Map<String,Long> checkFileMap = CollectionFactory.getDefaultMap();
	
	//작업 대상 less 파일 list
	private LessCompiler lessCompiler = null;
	/**
	 * Each entry is joined to DOCUMENT_ROOT with "/" and may name a file or a folder.
	 */
	private List<String> lessFileList = CollectionFactory.getDefaultList();
	public void setLessFileList(List<String> lessFileList) { this.lessFileList = lessFileList; }
	
	//작업 대상 less folder list
	private List<String> lessFolderList = CollectionFactory.getDefaultList();
	public void setLessFolderList(List<String> lessFolderList) { this.lessFolderList = lessFolderList; }
	
	//작업 제외 less 파일 name list
	private Map<String ,String> excludeMap = CollectionFactory.getDefaultMap();
	public void setExcludeFileList(Map<String ,String> excludeMap){ this.excludeMap = excludeMap; }
	
	//less 파일을 다시 읽어들이고 css 로 컴파일하기 위한 주기 (2초 마다로 default)
	private int reloadCheckTimeSec=2;
	public void setReloadCheckTimeSec(int reloadCheckTimeSec) { this.reloadCheckTimeSec = reloadCheckTimeSec; }
	
	//less js path
	private String lessJsPath="";
	public void setLessJsPath(String lessJsPath){ this.lessJsPath=lessJsPath; }
	
	//env js path
	private String envJsPath="";
	public void setEnvJsPath(String envJsPath) { 	this.envJsPath = envJsPath; }
	
	private String encoding="UTF-8";
	public void setEncoding(String encoding) { this.encoding = encoding; }

	//서비스 시작 시 전체 less 파일을 css 로 컴파일할 것인지
	private boolean initCompile=false;		
	public void setInitCompile(boolean initCompile) { this.initCompile = initCompile;}
	
	//결과 압축 여부
	private boolean isCompress=false;
	public void setIsCompress(boolean isCompress){ this.isCompress = isCompress;}
	
	public void startService() throws Exception {	
		
		try{
			int c = lessFileList.size();
			File f = null;			
			for(int i=0; i<c; i++){
				//대상 less 파일 시작
				f = new File(DOCUMENT_ROOT+ "/" + lessFileList.get(i));
				searchLessFile(f);
			}  
			
			c = lessFolderList.size();
			for(int i=0; i<c; i++){
				f = new File(DOCUMENT_ROOT+ "/" + lessFolderList.get(i));
				searchLessFile(f);
			}
			
			// When nothing was found, no compiler is built and the service is not registered, so
			// no polling ever happens.
			if(checkFileMap.size() > 0) {
				status = 2;
				
				Logger.debug.println(LOGID + "LessServiceStart! "  + checkFileMap.size() + " less files. [encoding : " + encoding + "] [initCompile : " + initCompile + "] [reloadCheckTimeSec : " + reloadCheckTimeSec + "][compress : " + isCompress + "]");  
				Logger.debug.println(LOGID + "envJsPath   : "  + DOCUMENT_ROOT + envJsPath);
				Logger.debug.println(LOGID + "lessJsPath  : "  + DOCUMENT_ROOT + lessJsPath);			
				
				lessCompiler = new LessCompiler();
				// The compiler gets both scripts as file URLs, along with the encoding and
				// compression settings.
				lessCompiler.setEnvJs(new File(DOCUMENT_ROOT + envJsPath).toURI().toURL());
				lessCompiler.setLessJs(new File(DOCUMENT_ROOT + lessJsPath).toURI().toURL());
				lessCompiler.setEncoding(encoding);
				lessCompiler.setCompress(isCompress);
				
				Iterator iter = checkFileMap.keySet().iterator();
				while(iter.hasNext()) {
					String fullFileName = (String)iter.next();

					// If a start-up compile fails, the stored time stays at the scanned value, so
					// runSelectJob will not retry until the file is modified again.
					if(initCompile) {
						File lessFile = new File(fullFileName + ".less");			
						try {
							lessCompiler.compile(lessFile, new File(fullFileName + ".css"));
							checkFileMap.put(fullFileName, lessFile.lastModified());
						} catch (IOException e) { e.printStackTrace();
						} catch (LessException e) { e.printStackTrace(); }
					}
					
					Logger.debug.println(LOGID + fullFileName + ".less");
				}
				
				// From here on the pool drives runSelectJob.
				CoreApplication.getInstance().getSelectorPool().addSelector(this);
			}	
		}catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Walks a file or a folder tree recursively and adds each accepted .less file to checkFileMap;
	 * a path that does not exist is ignored.
	 */
	private void searchLessFile(File folder) {
		if(folder.exists()) {
	        // A single file is wrapped in a one-element array so the same loop handles both cases;
	        // listFiles can return null, for example on an I/O error.
	        File[] files = folder.isFile() ? new File[] { folder } : folder.listFiles();
	        if(files == null) {
	        	return;
	        }
	        int c=files.length;
	        for(int i=0; i<c; i++){
	        	File f = files[i];
	            if(f.isFile()) {
	            	String filePath = f.getAbsolutePath();
	            
	        		// webponent 의 less 폴더와 .less 가 아닌 파일은 제외
	        		if(filePath.replace(File.separatorChar, '/').indexOf("WEB-APP/webponent/less") > -1 || !filePath.endsWith(".less")
	        				|| excludeMap.containsKey(f.getName())) {
	        			continue;
	        		}
	        		
	            	// Example: "/root/css/main.less" becomes the key "/root/css/main".
	            	String pathWithOutExt = filePath.substring(0, filePath.lastIndexOf("."));
	        		// A file reached through both the file list and the folder list collapses to
	        		// one key, and the later scan wins.
	        		checkFileMap.put(pathWithOutExt ,f.lastModified());
	            }
	            else if(f.isDirectory()){
	                searchLessFile(f);
	            }
	        }
	    }
	}

	/**
	 * Recompiles every changed file and returns the delay in milliseconds until the next check.
	 */
	public long runSelectJob() throws InterruptedException {					
		if(status == 0) return -1;

		Iterator iter = checkFileMap.keySet().iterator();
		while(iter.hasNext()) {
			String fullFileName = (String)iter.next();
			File lessFile = new File(fullFileName + ".less");
			
			// Example: stored 1000, the file is saved and now reports 2000, so it is compiled and
			// 2000 is stored. A deleted file is skipped but stays in the map.
			if(lessFile.exists() && lessFile.lastModified() != checkFileMap.get(fullFileName)) {
				try {
					Logger.debug.println(LOGID + fullFileName+".less changed. LessCompile Start!!"); 
					lessCompiler.compile(lessFile, new File(fullFileName + ".css"));
					checkFileMap.put(fullFileName, lessFile.lastModified());
				} catch (IOException e) { e.printStackTrace();
				} catch (LessException e) { e.printStackTrace(); }
			}
		}
			
		return 1000L * reloadCheckTimeSec;		
	}

	public void stopService() {
		status=0;
	}
}
