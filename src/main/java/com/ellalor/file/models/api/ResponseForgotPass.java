package com.ellalor.file.models.api;

/**
 * Answer of misc_api.php?function_id=1 (the reset-code mail). The presenter only needs it to
 * parse; it reads no field of it.
 */
public class ResponseForgotPass {
}
