/*
 * An immutable holder for the four values of one phone confirmation step. Every field is set once
 * in the constructor and is only read afterwards.
 */
package ru.quavinia.android.vo;

/**
 * The account API's answer to a code request: where the code went, how it is delivered and how
 * many seconds it stays valid.
 */
public class ConfirmPhoneInfo {

    private final String phone;
    /**
     * The expected number of code characters; this class never checks an entered code against it.
     */
    private final int codeLength;
    private final String type;
    private final int timeout;

    public ConfirmPhoneInfo(String phone, int codeLength, String type, int timeout) {
        this.phone = phone;
        this.codeLength = codeLength;
        this.type = type;
        this.timeout = timeout;
    }

    public String getPhone() {
        return phone;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public String getType() {
        return type;
    }

    public int getTimeout() {
        return timeout;
    }
}
