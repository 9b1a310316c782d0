package com.miroro.aloha.common.exception;

/**
 * SmsErrorException
 *
 */
public class SmsErrorException extends GlobalErrorInfoException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param errorInfo error information
	 */
	public SmsErrorException(ErrorInfoInterface errorInfo) {
		// Without a cause the superclass sets isPrint to false; the two-argument constructor below
		// sets it to true.
		super(errorInfo);
	}

	/**
	 * Constructor
	 * @param errorInfo error information
	 * @param cause error cause
	 */
	public SmsErrorException(ErrorInfoInterface errorInfo, Throwable cause) {
		super(errorInfo, cause);
	}


}
