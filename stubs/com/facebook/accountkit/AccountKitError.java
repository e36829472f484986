/*
 * Stand-in for Account Kit's AccountKitError: why a phone sign-in or an account request failed.
 */
package com.facebook.accountkit;

public final class AccountKitError {
    private final Type errorType;
    private final String userFacingMessage;

    AccountKitError(Type errorType, String userFacingMessage) {
        this.errorType = errorType;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() {
        return errorType;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }

    public enum Type {
        /**
         * The only value in this stub; Account Kit defines further error types.
         */
        LOGIN_INVALIDATED("The login is not valid");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
