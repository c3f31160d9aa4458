package com.fenvetix.mpos.exception;

/** A failure with a message for the user and a result code ("06", "U00010", a server code...). */
public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private String exceptionMsg;
	private String exceptionCode;

	public BusinessException(String msg, String code) {
		super(msg);
		this.exceptionMsg = msg;
		this.exceptionCode = code;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}
}
