/*
 * Reads a flat data file into the output DataSet, or appends the input DataSet's rows to one.
 * Settings are looked up first on the input DataSet, then on the processor's own properties, then
 * on the adapter properties. executeAll resolves the path, encoding and line delimiter, then takes
 * one of three routes: appending fixed-width records, slicing fixed-length records out of raw
 * bytes, or splitting delimited text lines. Each read row is appended field by field to the
 * output, and subclasses also get every row as its own DataSet through readOneRowDataSet. Adapter
 * properties must be installed, directly or through the "adapter-properties" attribute, before
 * executeAll runs.
 */
package corelogic.adapter.file;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.io.ParseUtil;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Scanner;

public class SmartFileProcessor extends Processor implements ProcessProperties{
    
	/**
	 * Source of the root directory, default delimiters, skip-block text and the default read/write
	 * and length-mode flags.
	 */
	private AdapterProperties adapterProperties;
	private String direction = null;
	/**
	 * Starts at 1 and changes to -1 only when setProperty receives direction=reverse.
	 */
	private long directionVal = 1L;
	/**
	 * Column separator for text mode; a value given through setProperty wins, because
	 * setAdapterProperties fills it only while it is still null.
	 */
	private String delimiter;
    private String lineDelimText;
	/**
	 * Bytes written after every record; executeAll recomputes them from the resolved line
	 * delimiter, replacing the value set in setAdapterProperties.
	 */
	private byte[] lineDelim;
    private String filename;
    private int startRow = 0; // 시작줄 번호
    private int selectRowNum = -1; // 읽을 줄 수 (음수면 전체)
    private int skipByteLength = 0; // 선두에서 skip할 열 길이
    private String fileEncoding; // 파일의 인코딩 명시 추가(utf-8 등)
    private boolean skipReadLineError = false; // 줄 읽을 때 항목 수가 안 맞아도 계속 진행할지 여부
    /**
     * Filled from the adapter properties' text-number flag in setAdapterProperties.
     */
    private boolean isNumberTextType = true; // 길이모드에서 숫자가 문자(문자 00 등..)에 대한 처리 분기
    /**
     * Set to true for any subclass instance and never reset to false.
     */
    private boolean readOneRowDataSetCall = false; // 하위 클래스인 경우 한 줄 단위 처리 호출
    
	/**
	 * The line delimiter is resolved first because both reading and writing use it; the write
	 * branch returns before the row settings are read, so start-row, select-rownum and
	 * skipByteLength affect only reads.
	 */
	protected void executeAll(DataSet input, DataSet output, boolean isSetOutput) throws Exception {
	    
	    boolean isWriteMode = isWriteMode(input);
	    boolean isLengthMode = isLengthMode(input);
	    // 설정화일 지정값 기본값
	    lineDelimText = getLineDelimiter(input);
	    lineDelim = lineDelimText.getBytes();
	    
	    
		filename = getProperty(input, "fileName");
		direction = getProperty(input, "direction");
		
	    fileEncoding = getProperty(input, "fileEncoding");
	    // A missing or blank encoding falls back to the JVM default encoding.
	    if(!StringUtil.hasText(fileEncoding)) fileEncoding = System.getProperty("file.encoding");
	    
	    String fileFullPath = filename;
		// A name not starting with '/' is treated as relative and appended directly to the root
		// directory, with no separator added, e.g. "/data/" + "in.txt" gives "/data/in.txt".
		if(filename.indexOf('/') != 0){
		    fileFullPath = adapterProperties.getRootDirectory() + filename;
		}
		
		Logger.debug.println("<SmartFileProcessor> file:" + fileFullPath + "["+fileEncoding+"]");

		File f = new File(fileFullPath);
		
        if(this.getClass() != SmartFileProcessor.class) readOneRowDataSetCall = true; // 하위 클래스인 경우 한 줄 단위 처리 호출
		
		if(isWriteMode){
		    executeAllForWrite(input, f);
		    return;
		}
		// Reading needs an existing file, while the write path creates one.
		if(!f.exists()) throw new FileNotFoundException(fileFullPath);
		
		// Missing or non-numeric values fall back to the defaults given here.
		startRow = getPropertyInt(input, "start-row", 0);
		skipByteLength = getPropertyInt(input, "skipByteLength", 0);
		selectRowNum = getPropertyInt(input, "select-rownum", -1);
		// parseBoolean gives false for null and for anything other than "true" in any letter case.
		skipReadLineError = Boolean.parseBoolean(getProperty(input, "skipReadLineError"));
		
	      // Length mode takes precedence over text mode when both could apply.
	      if(isLengthMode){   
	            readLengthMode(input, output, f, isSetOutput);
	            return;
	      }
		readTextMode(input, output, f, isSetOutput);
	}

    @Override
    protected void executeAll(DataSet input, DataSet output) throws Exception {
        executeAll(input, output, true);
    }
	
	 // 텍스트 모드로 읽는 예시.
    // 아웃풋이 배열(리스트)로 나오는 소스. 
	protected void readTextMode(DataSet input, DataSet output, File f, boolean isSetOutput) throws Exception{
	    boolean skipReadLineError = Boolean.parseBoolean(getProperty(input, "skipReadLineError"));
	    
        IOSchema bodySchema = input.getIOSchema();
        Block[] blocks = bodySchema.getOutputBlocks();
        Block b = blocks[0];
        TextReader reader = null;
        FileInputStream fis = null;
        try{
            // A delimiter containing "\n" switches to line reading, so "\r\n" splits on any line
            // terminator. Any other delimiter goes to Scanner, where useDelimiter treats the text
            // as a regular expression.
            if(lineDelimText.indexOf("\n") >= 0){ // line delimiter인 경우 BufferedReader 이용
                fis = new FileInputStream(f);
                reader = new TextReader(new BufferedReader(new InputStreamReader(fis, fileEncoding)));
            }else{ // line delimiter가 아닌 경우 Scanner 이용
                reader = new TextReader(new Scanner(f, fileEncoding), lineDelimText);
            }
                
            String skipBlockText = adapterProperties.getSkipBlockText();
            
            // Example: with startRow 2 and selectRowNum 3, endRow is 5, so rows with seq 2, 3 and
            // 4 are kept.
            int endRow = selectRowNum + startRow;
              
            int seq = 0; // 읽는순번(모드에 따라 달라짐)
            int idx = 0; // 아웃풋 순번
            Field[] fields = b.getFields();
            int p = 0;
            while (reader.next()) {
                String line;
                try {
                    line = reader.readLine();
                    
                    // A negative selectRowNum removes the upper bound, so every row from startRow
                    // onward is kept.
                    boolean isBoundary = selectRowNum < 0 || seq < endRow;
    
                    if(seq >= startRow && isBoundary){
    
                        DataSet tmp = null;
                        if(readOneRowDataSetCall) tmp = new DataSet();
                        
                        // A line with more columns than fields indexes past the fields array; the
                        // ArrayIndexOutOfBoundsException handler below deals with it.
                        String[] data = StringUtil.split(line, delimiter, skipBlockText); // blockText은 양쪽이 같음

                        for (int j = 0; j < data.length; j++) {
                            if (data[j].length() >= 0){
                                // add appends, so each field name collects one value per kept row,
                                // in file order.
                                if(isSetOutput) output.add(fields[j].getName(), data[j]);
                                if(tmp != null) tmp.put(fields[j].getName(), data[j]);
                            }
                        }
                        // idx counts only kept rows, so the row at startRow is reported to the
                        // callback as index 0.
                        if(tmp != null) readOneRowDataSet(idx, tmp, output); // 읽는중 특정처리를 필요로 할 때
                        idx++;
                    }
                    
                    // The first row past the window ends the read at once; the finally block still
                    // closes the reader.
                    if(!isBoundary) return;
                    
                } catch (ArrayIndexOutOfBoundsException aoe){
                    if(!skipReadLineError){
                        throw new ArrayIndexOutOfBoundsException((p + 1) + "번째  라인 파싱에러 발생. BLD 필드정의 갯수가 부족합니다." );
                    }
                }catch (Exception e) {
                   if(!skipReadLineError){
                       throw new Exception((p + 1) + "번째  라인 파싱에러 발생 "  , e);
                   }
                }
                // Both counters advance after a skipped error too, so row positions keep counting
                // every line read.
                seq++;
                p++;
            }
        }finally {
            // Closing the reader closes the wrapped stream; fis is closed directly only when the
            // reader was never built.
            if(reader != null) reader.close();
            else StreamUtil.closeStream(fis);
        }
	    
	}
	
	
	// 고정길이 모드. 화일포맷 내에 구분자, 라인피드 문자가 없으므로 고정길이 대로 잘라서 읽어야하므로 전혀 다른 구조임.
	 protected void readLengthMode(DataSet input, DataSet output, File file, boolean isSetOutput) throws Exception{
	     
	     // Fields come from the output schema here, while text mode takes them from the input
	     // schema.
	     Block block  = output.getIOSchema().getOutputBlocks()[0];
	     Field[] fields = block.getFields();
	     int lineFeedMarkSize = lineDelimText.length(); // 라인피드 마크(설정에 따라) 사이즈
	     // Example: fields of 10 and 5 bytes with "\r\n" give lineSize 17. The delimiter length is
	     // a character count, which equals its byte count only for single-byte characters.
	     int lineSize = block.getTotalFieldSize() + lineFeedMarkSize; // 한줄세트의 길수 입력필드 길이 + 라인피드 마크 
	     // Room for ten records per channel read.
	     ByteBuffer bb = ByteBuffer.allocateDirect(lineSize * 10);
	     FileInputStream f = new FileInputStream(file);
	     FileChannel ch = f.getChannel();
	     try {
	         // Leading bytes are skipped by capping the buffer at that size for one read.
	         if(skipByteLength > 0){ 
	        	 bb.limit(skipByteLength);
	             ch.read(bb);
	             bb.clear();
	         }
	         // Each skipped row consumes lineSize bytes, its delimiter included.
	         if(startRow > 0){ // 시작줄까지 지난다.
	             for(int i = 0; i < startRow; i++){ // 라인만큼 ByteBuffer 지나간다.
	            	bb.limit(lineSize);
	            	ch.read(bb);
	 		        bb.clear();
	             }
	         }
	         // seq starts at 0 after the skipped rows, so selectRowNum alone bounds the count
	         // here.
	         int endRow = selectRowNum;
	         int readSize = 0;
	         int seq = 0;
	         while( (readSize = ch.read(bb)) > 0){ // 읽는 사이즈가 0 보다 클때 반복(EOF까지)
	             // flip lets get() read from the start up to the bytes just filled.
	             bb.flip();
	
	             int parseSize = 0;
	             // parseSize counts field bytes only; the remaining() checks after each record end
	             // the loop once the buffer is used up.
	             while(readSize > parseSize){
	                 try{
	                     boolean isBoundary = selectRowNum < 0 || seq < endRow;
	                     if(isBoundary){
	                     
	                         DataSet tmpDs = null;
	                         if(readOneRowDataSetCall) tmpDs = new DataSet();
	                         
	                         for(Field fd : fields){
	                             parseSize += fd.getSize();
	                             byte[] tmp = new byte[fd.getSize()];
	                             bb.get(tmp);
	                             Object val = null;
	                             try {
	                                 switch (fd.getType()) {
	                                 // Type 30 becomes an int and type 40 a long, parsed from
	                                 // digit text or converted from raw bytes by ParseUtil
	                                 // according to isNumberTextType. Digit text is decoded with
	                                 // the platform charset, and every other type is decoded as a
	                                 // string in fileEncoding.
	                                 case 30:{
	                                     if(isNumberTextType){
	                                         val = Integer.parseInt(new String(tmp)); 
	                                     }else val = ParseUtil.transBytesToInt(tmp, 0, fd.getSize());
	                                     break;
	                                 }
	                                 
	                                 case 40:{
	                                     if(isNumberTextType){
	                                         val = Long.parseLong(new String(tmp));
	                                     }else val = ParseUtil.transBytesToLong(tmp, 0, fd.getSize());
	                                     break;
	                                 } 
	                                 default:{
	                                     val = new String(tmp, fileEncoding); break;
	                                 }
	                                 }
	                             }catch(NumberFormatException nfe) {
	                                 // 숫자인데 스페이스 등이 들어가 있는 경우.. 0으로 처리하자.
	                                 val = 0;
	                             }
	                             if(isSetOutput) output.add(fd.getName(), val);
	                             if(tmpDs != null) tmpDs.put(fd.getName(), val);
	                         }
	                         if(tmpDs != null){
	                             // The callback index is seq, counted from 0 after the skipped
	                             // rows.
	                             readOneRowDataSet(seq, tmpDs, output); // 읽는중 특정처리를 필요로 할 때
	                         }
	                     }
	                     if(!isBoundary) return;
	                 }catch(BufferUnderflowException bufe){ // 입력받은 필드갯수가 라인길이에 못미치는 경우.
	                	 // A field running past the buffered bytes ends this chunk; the buffer is
	                	 // then cleared and refilled by the next read.
	                	 break;
	                 }
	                 seq++;
	                 // 마지막 라인에도 라인피드가 있는 경우가 있어서 보정. 나머지가 LF사이즈 보다 작을신 break;
	                 if(bb.remaining() < lineFeedMarkSize) break;
	                 // The delimiter bytes are stepped over without being checked, so every record
	                 // must end with a delimiter of exactly this length.
	                 bb.position(bb.position() + lineFeedMarkSize); // 라인피드문자 길이 만큼 염두에 두고.. 이 때 라인피드 문자의 길이는 반드시 고정.. 
		             if(bb.remaining() <= 0) break; // 버퍼 소진.
	             }
	             bb.clear();
	         }
	     }finally {
	         // Closing the stream also closes its channel.
	         StreamUtil.closeStream(f);
	     }
	 }
    
    /**
     * Lookup order: a DataSet property, even an empty one; then a non-empty text value in the
     * DataSet; then the processor's own property.
     */
    private String getProperty(DataSet input, String key){
        String val = input.getProperty(key);
        if(val != null) return val;
        
        val = input.getText(key);
        if(val != null && val.length() > 0) return val;
                
        return getProperty(key);
    }
    
    /**
     * null or non-numeric text returns defaultVal, e.g. "abc" with a default of 0 gives 0.
     */
    private int getPropertyInt(DataSet input, String key, int defaultVal){
        String val = getProperty(input, key);
        int result = defaultVal;
        try{
            result = Integer.parseInt(val);
        }catch (NumberFormatException nfe){
            // 숫자가 아니면 기본값 사용
        }
        return result;
    }
    
    /**
     * Writes one fixed-width record per row of the input's first input block, appending each one
     * to the end of the file.
     */
    private void executeAllForWrite(DataSet input, File f) throws Exception{
        if("true".equals(getProperty(input, "deleteBeforeWrite"))){
            // A failed delete is only logged, and writing goes on.
            if(!f.delete())Logger.err.println("파일 삭제 실패." + f.getName());    
        }
        if(!f.exists()){
            if(!f.createNewFile()) Logger.err.println("파일 생성 실패." + f.getName());    
        }
        
        IOSchema bodySchema = input.getIOSchema();
        Block[] blocks = bodySchema.getInputBlocks();
        Block b = blocks[0];
        
        Field[] fields = b.getFields();
        // The row count comes from the first field; every other field is read at the same row
        // indexes.
        int maxCount = input.getCount(fields[0].getName());
        
        
        RandomAccessFile raf = null; 
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try{
            raf = new RandomAccessFile(f, "rw");
            // Seeking to the end and writing through the same descriptor makes the stream append
            // instead of overwrite.
            raf.seek(raf.length());
            fos = new FileOutputStream(raf.getFD());
            bos = new BufferedOutputStream(fos);
            
            for (int seq = 0; seq < maxCount; seq++) {
                
                for (int j = 0; j < fields.length; j++) {
                    Field fld = fields[j];
                    int type = fld.getType();
                    String keyName = fld.getName();
                    int fieldSize = fld.getSize();
                    try {
                        switch (type) {
                        // Types 30 and 50 are written as int and 40 and 60 as long. The
                        // text-or-binary choice here reads the adapter properties directly rather
                        // than isNumberTextType.
                        case 30:
                        case 50: {
                            if(adapterProperties.isTextNumber()){
                                int v = input.getInt(keyName, seq);
                                String d = StringUtil.fillZero(String.valueOf(v), fieldSize);
                                bos.write(d.getBytes());
                            }else{
                                byte[] data = ParseUtil.transIntToBytes(input.getInt(keyName, seq), fieldSize);
                                // data길이 체크해야함.
                                bos.write(data);
                            }
                            break;
                        }
                        case 40:
                        case 60:{
                            if(adapterProperties.isTextNumber()){
                                long v = input.getLong(keyName, seq);
                                String d = StringUtil.fillZero(String.valueOf(v), fieldSize);
                                bos.write(d.getBytes());
                            }else{
                                byte[] data = ParseUtil.transLongToBytes(input.getLong(keyName, seq), fieldSize);
                                // data길이 체크해야함.
                                bos.write(data);
                            }
                            break;
                        }
                        default:
                            // Strings are sized to the field with 0x20 (space) as the padding
                            // byte.
                            byte[] data = ParseUtil.transStringToBytes(input.get(keyName, seq).toString(), fieldSize, 1000, (byte)0x20 ); 
                            bos.write(data);
                        }
                    } catch (Exception e) {
                        // Any field failure is wrapped and aborts the rest of the write.
                        throw new RuntimeException(e);
                    }
                }
                // Every record, including the last, ends with the resolved line delimiter bytes.
                bos.write(lineDelim);
            }
            bos.flush();
        }finally {
            // Closed in wrapping order: buffered stream, file stream, then the random-access file.
            StreamUtil.closeStream(bos);
            StreamUtil.closeStream(fos);
            if(raf != null) raf.close();
        }
    }
    
    @Override
    public void setProperty(String key, String value){
        getProcessProperties().setProperty(key, value);
        if("direction".equals(key)){
            if("reverse".equals(value)) directionVal = -1L;
        }else if("delimiter".equals(key)){
            delimiter = value;
        }
    }
    
    public void setAdapterProperties(AdapterProperties properties){
        this.adapterProperties = properties;
        
        // Keeps a delimiter already set through setProperty.
        if(this.delimiter == null) this.delimiter = properties.getDelimiter();
        this.lineDelim = adapterProperties.getLineDelimiter().getBytes();
        this.isNumberTextType = properties.isTextNumber();
    }

    
    @Override
    public void setAttribute(String key, Object value){
        if("adapter-properties".equals(key)){
            // The value must be an AdapterProperties, otherwise the cast throws
            // ClassCastException.
            AdapterProperties props = (AdapterProperties)value;
            setAdapterProperties(props);
        }
        super.setAttribute(key, value);
    } 
    
    private boolean isWriteMode(DataSet input){
        String readWrite = getProperty(input, "readWrite");
        // Write mode applies if either the input says "write" or the adapter default is write
        // mode.
        if(!"write".equals(readWrite) && !adapterProperties.isWriteMode()) return false;
        return true;
    }
    
    private boolean isLengthMode(DataSet input){
        String lengthMode = getProperty(input, "lengthMode");
        // Length mode applies if either the input says "true" or the adapter default is length
        // mode.
        if(!"true".equals(lengthMode) && !adapterProperties.isLengthMode()) return false;
        return true;
    }
    
    private String getLineDelimiter(DataSet input){
        String lineDelimiter = getProperty(input, "lineDelimiter");
        // Any non-empty value counts, including whitespace only.
        if(StringUtil.hasLength(lineDelimiter)) return lineDelimiter;

        return adapterProperties.getLineDelimiter();
    }

    /**
     * Lets the text reading loop use a BufferedReader or a Scanner through the same next, readLine
     * and close calls.
     */
    private static class TextReader {
        private BufferedReader br = null;
        private Scanner sc = null;
        private TextReader(BufferedReader br){
            this.br = br;
        }
        private TextReader(Scanner sc, String delimText){
            this.sc = sc;
            this.sc.useDelimiter(delimText);
        }
        private boolean next() throws IOException{
            // ready() serves as the end-of-file test for the line reader.
            if(br != null) return br.ready(); 
            return sc.hasNext();
        }
        private String readLine() throws IOException{
            if(br != null) return br.readLine(); 
            // Returns the token between two delimiter matches.
            return sc.next();
        }
        private void close(){
            if(br != null) StreamUtil.closeStream(br); 
            else sc.close();
        }
    }
}
