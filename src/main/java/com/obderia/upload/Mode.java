package com.obderia.upload;

/**
 * How an upload session hands its files over: straight to a receiver through the relay (DIRECT),
 * stored on the server for later (UPLOAD), or both (HYBRID).
 */
public enum Mode {
	DIRECT,
	UPLOAD,
	HYBRID
}
