/*
 * Names the keys for file-processing settings: file name, start row, selected row count, direction
 * and delimiter.
 */
package corelogic.adapter.file;

public interface ProcessProperties {

	public static final String FILE_NAME = "fileName"; 
	public static final String START_ROW = "start-row"; 
	public static final String SELECT_ROW_NUM = "select-rownum"; 
	public static final String DIRECTION = "direction"; 
	public static final String DELIMITER = "delimiter"; 
	
}
