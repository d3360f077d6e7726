package com.weltetec.xt.util.http.resposeBean;

/**
 * Result code plus string data; each is-check compares the code with a constant from ResponseBase.
 */
public class ResponseBean {

    private int resultCode;
    private String data;

    public ResponseBean() {
    }

    public ResponseBean(int resultCode, String data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Tests for code 0, which is distinct from the code 100 that isSuccessful tests.
     */
    public boolean isMiscSuccessful() {
        return this.resultCode == ResponseBase.MISC_SUCCESS.resultCode;
    }

    public boolean isSuccessful() {
        return this.resultCode == ResponseBase.SUCCESS.resultCode;
    }

    /**
     * Matches only code -106; other failure codes return false here.
     */
    public boolean isTokenInvalid() {
        return this.resultCode == ResponseBase.INVALID_TOKEN.resultCode;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
