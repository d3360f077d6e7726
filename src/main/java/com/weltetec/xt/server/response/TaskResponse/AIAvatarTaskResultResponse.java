package com.weltetec.xt.server.response.TaskResponse;

import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import java.util.Map;

/**
 * Per-key results, each a ResponseBean with its own result code and string data.
 */
public class AIAvatarTaskResultResponse {

    public Map<String, ResponseBean> results;

}
