package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.weltetec.xt.bean.CartoonBean;
import com.weltetec.xt.server.response.TaskResponse.AIAvatarTaskResponse;
import com.weltetec.xt.server.response.TaskResponse.AIAvatarTaskResultResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBase;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.core.AppHelper;
import app.util.AppContextHolder;
import app.util.FileCopyUtil;
import localserver.CartoonServer;
import localserver.LocalFileServer;

/** The cartoon panel's server path: upload the photo, start a style, poll it, fetch the result. */
@RunWith(RobolectricTestRunner.class)
public class CartoonManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalFileServer server;
    private CartoonServer cartoonServer;

    @Before
    public void startServer() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        server = new LocalFileServer(folder.getRoot(), 0);
        cartoonServer = new CartoonServer(server);
        server.start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
        CartoonManager.clearTempFiles();
    }

    /** Waits for one callback: [0] the object of onSuccess, [1] the code of onError. */
    private static <T> Object[] await(Consumer<CartoonManager.ResultCallback<T>> call) throws Exception {
        Object[] result = new Object[2];
        CountDownLatch latch = new CountDownLatch(1);
        call.accept(new CartoonManager.ResultCallback<T>() {
            @Override
            public void onSuccess(T object) {
                result[0] = object;
                latch.countDown();
            }

            @Override
            public void onError(int code) {
                result[1] = code;
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return result;
    }

    /** A 40x30 photo with a soft gradient, saved where the panel keeps its upload copy. */
    private static String writePhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                photo.setPixel(x, y, Color.rgb(x * 6, y * 8, 120));
            }
        }
        String path = CartoonManager.getOriginPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            assertTrue(photo.compress(Bitmap.CompressFormat.JPEG, 95, out));
        }
        return FileCopyUtil.copyFileInverted(path, CartoonManager.getNegateDir());
    }

    @Test
    public void aPhotoComesBackAsACartoonOfTheSameSize() throws Exception {
        String upload = writePhoto();
        String objectName = (String) await((CartoonManager.ResultCallback<String> cb) -> CartoonManager.uploadImage2(upload, cb))[0];
        assertNotNull(objectName);

        CartoonBean bean = new CartoonBean();
        bean.type = 1;
        bean.bgType = 0;
        AIAvatarTaskResponse task = (AIAvatarTaskResponse) await(
                (CartoonManager.ResultCallback<AIAvatarTaskResponse> cb) -> CartoonManager.submitTask(objectName, bean.type, bean.bgType, cb))[0];
        assertNotNull(task.taskId);

        AIAvatarTaskResultResponse state = (AIAvatarTaskResultResponse) await(
                (CartoonManager.ResultCallback<AIAvatarTaskResultResponse> cb) -> CartoonManager.fetchTaskResult(task.taskId, cb))[0];
        ResponseBean result = state.results.get(task.taskId);
        assertTrue(result.isSuccessful());

        String file = (String) await((CartoonManager.ResultCallback<String> cb) -> CartoonManager.downloadFile(result.getData(),
                CartoonManager.getResultDir(), CartoonManager.getResultFileName(bean), cb))[0];
        assertEquals(new File(CartoonManager.getResultDir(), "cartoon_1_0.jpg").getPath(), file);
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(file).toPath());
        Bitmap cartoon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(40, cartoon.getWidth());
        assertEquals(30, cartoon.getHeight());
        assertEquals(1, cartoonServer.taskCount());
    }

    @Test
    public void aRunningTaskIsReportedNotCompleteUntilItIsDone() throws Exception {
        cartoonServer.pollsUntilDone = 1;
        String upload = writePhoto();
        String objectName = (String) await((CartoonManager.ResultCallback<String> cb) -> CartoonManager.uploadImage2(upload, cb))[0];
        AIAvatarTaskResponse task = (AIAvatarTaskResponse) await(
                (CartoonManager.ResultCallback<AIAvatarTaskResponse> cb) -> CartoonManager.submitTask(objectName, 2, 0, cb))[0];

        AIAvatarTaskResultResponse first = (AIAvatarTaskResultResponse) await(
                (CartoonManager.ResultCallback<AIAvatarTaskResultResponse> cb) -> CartoonManager.fetchTaskResult(task.taskId, cb))[0];
        assertEquals(ResponseBase.NOT_COMPLETE.getResultCode(), first.results.get(task.taskId).getResultCode());
        AIAvatarTaskResultResponse second = (AIAvatarTaskResultResponse) await(
                (CartoonManager.ResultCallback<AIAvatarTaskResultResponse> cb) -> CartoonManager.fetchTaskResult(task.taskId, cb))[0];
        assertTrue(second.results.get(task.taskId).isSuccessful());
    }

    @Test
    public void failuresReachOnErrorWithTheirCode() throws Exception {
        assertEquals(ResponseBase.INVALID_PARAMS.getResultCode(),
                await((CartoonManager.ResultCallback<String> cb) -> CartoonManager.uploadImage2(folder.getRoot() + "/missing.jpg", cb))[1]);
        assertEquals(ResponseBase.INVALID_PARAMS.getResultCode(),
                await((CartoonManager.ResultCallback<AIAvatarTaskResponse> cb) -> CartoonManager.submitTask("never-uploaded", 1, 0, cb))[1]);
        server.stop();
        assertEquals(ResponseBase.SERVER_ERROR.getResultCode(),
                await(CartoonManager::fetchServerState)[1]);
    }
}
