package corelogic.spi.process.compiler;

import fenlevex.data.ResourceException;

/**
 * 컴파일 과정에서 문제가 있을 때 발생하는 예외 
 *
 */
public class CompileException extends ResourceException {
	
	private static final long serialVersionUID = 2216651703270770593L;

	/**
	 * 지정된 메시지를 저장하는 인스턴스를 생성한다
	 * 
	 * @param msg 오류 메시지
	 */
	public CompileException(String msg) {
		// Only the message is kept; no cause is chained, so callers must put the detail into the
		// text.
		super(msg);
	}
}
