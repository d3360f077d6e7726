package com.weltetec.xt.util.http.resposeBean;

/**
 * Same code checks as ResponseBean, but data is held as an Object. The constructor takes only a
 * String, while setData accepts any object.
 */
public class ResponseBean2 {

    private int resultCode;
    private Object data;

    public ResponseBean2() {
    }

    public ResponseBean2(int resultCode, String data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Callers must cast the result, since setData can store any type.
     */
    public Object getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isMiscSuccessful() {
        return this.resultCode == ResponseBase.MISC_SUCCESS.getResultCode();
    }

    public boolean isSuccessful() {
        return this.resultCode == ResponseBase.SUCCESS.getResultCode();
    }

    public boolean isTokenInvalid() {
        return this.resultCode == ResponseBase.INVALID_TOKEN.getResultCode();
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
