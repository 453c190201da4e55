/*
 * Stand-in for the maker's cloud library (com.zendavel.cloud): the outcome of one call to the
 * maker's cloud.
 */
package com.zendavel.cloud;

public abstract class CloudResult<T> {

    /** The call succeeded with {@code data}. */
    public static final class Success<T> extends CloudResult<T> {
        private final T mData;

        public Success(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }

        @Override
        public String toString() {
            return "Success(" + mData + ")";
        }
    }

    /** The cloud refused the token; {@code errorMsg} is the cloud's error body. */
    public static final class InvalidToken<T> extends CloudResult<T> {
        private final String mErrorMsg;

        public InvalidToken(String errorMsg) {
            mErrorMsg = errorMsg;
        }

        public String getErrorMsg() {
            return mErrorMsg;
        }

        @Override
        public String toString() {
            return "InvalidToken(" + mErrorMsg + ")";
        }
    }

    /** The token has expired. */
    public static final class TokenExpired<T> extends CloudResult<T> {
        @Override
        public String toString() {
            return "TokenExpired";
        }
    }

    /** Any other failure (no network, cloud not reachable, ...). */
    public static final class Error<T> extends CloudResult<T> {
        private final String mErrorMsg;

        public Error(String errorMsg) {
            mErrorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "Error(" + mErrorMsg + ")";
        }
    }
}
