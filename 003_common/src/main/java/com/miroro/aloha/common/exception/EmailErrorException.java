package com.miroro.aloha.common.exception;

/**
 * EmailErrorException
 *
 */
public class EmailErrorException extends GlobalErrorInfoException {

	private static final long serialVersionUID = 1L;

	/**
	 * constructor
	 * @param errorInfo error information
	 */
	public EmailErrorException(ErrorInfoInterface errorInfo) {
		// Without a cause the superclass sets isPrint to false; the two-argument constructor below
		// sets it to true.
		super(errorInfo);
	}

	/**
	 * constructor
	 * @param errorInfo error information
	 * @param cause  error cause
	 */
	public EmailErrorException(ErrorInfoInterface errorInfo, Throwable cause) {
		super(errorInfo, cause);
	}


}
