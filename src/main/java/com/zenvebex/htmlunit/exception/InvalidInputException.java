/*
 * Unchecked error for bad input, such as blank or "../" names.
 */
package com.zenvebex.htmlunit.exception;

public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
