package com.weltetec.xt.server.response.TaskResponse;

/**
 * Upload reply holding just the resulting file URL.
 */
public class ImageUploadResponse {

    public String fileUrl;

}
