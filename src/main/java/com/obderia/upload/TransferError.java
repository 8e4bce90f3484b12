package com.obderia.upload;

/**
 * Errors that end a transfer session. The code is reported to the session's listener as the detail of
 * the error state (2), e.g. 514 when the server gave no key.
 */
public final class TransferError {

	public static class Failure extends Exception {
		private final int code;

		public Failure(int code) {
			super("transfer error " + code);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private TransferError() {
	}
}
