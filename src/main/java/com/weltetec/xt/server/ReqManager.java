package com.weltetec.xt.server;

import com.alibaba.fastjson.JSON;
import com.weltetec.xt.server.request.dranetra.DraneTraRequest;
import com.weltetec.xt.server.request.dranetra.DraneTraRestoreRequest;
import com.weltetec.xt.server.response.dranetra.DraneTraResponse;
import com.weltetec.xt.server.response.dranetra.DraneTraRestoreResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBase;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import java.io.IOException;

import app.network.PostMan2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The pro-pass server's calls. Each reply is a ResponseBean whose data holds the body as JSON;
 * the callback runs on the network thread, with a null body and a SERVER_ERROR bean when the
 * request fails.
 */
public class ReqManager {

    public interface ReqCallback<T> {
        void onResponse(T body, ResponseBean respBean);
    }

    /** Registers the account (its e-mail) for the pro pass. */
    public static void insertDraneTra(String account, ReqCallback<DraneTraResponse> callback) {
        DraneTraRequest request = new DraneTraRequest();
        request.uuid = account;
        post("dranetra/insert", request, DraneTraResponse.class, callback);
    }

    /** Asks whether the account holds the pro pass. */
    public static void restoreDraneTra(String account, ReqCallback<DraneTraRestoreResponse> callback) {
        DraneTraRestoreRequest request = new DraneTraRestoreRequest();
        request.uuid = account;
        post("dranetra/restore", request, DraneTraRestoreResponse.class, callback);
    }

    private static <T> void post(String path, Object request, Class<T> clazz, ReqCallback<T> callback) {
        PostMan2.getInstance().postJson(path, request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponse(null, new ResponseBean(ResponseBase.SERVER_ERROR.getResultCode(),
                        e == null ? null : e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBean bean = JSON.parseObject(response.body().string(), ResponseBean.class);
                    T body = bean == null || bean.getData() == null ? null : JSON.parseObject(bean.getData(), clazz);
                    callback.onResponse(body, bean);
                } catch (Exception e) {
                    onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                } finally {
                    response.close();
                }
            }
        });
    }
}
