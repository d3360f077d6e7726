package com.weltetec.xt.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltetec.xt.server.response.dranetra.DraneTraResponse;
import com.weltetec.xt.server.response.dranetra.DraneTraRestoreResponse;
import com.weltetec.xt.util.http.resposeBean.ResponseBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import app.core.AppHelper;
import localserver.LocalFileServer;
import localserver.ProPassServer;

@RunWith(RobolectricTestRunner.class)
public class ReqManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalFileServer server;

    @Before
    public void startServer() throws Exception {
        server = new LocalFileServer(folder.getRoot(), 0);
        new ProPassServer(server);
        server.start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    private static <T> Object[] await(BiConsumer<String, ReqManager.ReqCallback<T>> call, String account) throws Exception {
        Object[] result = new Object[2];
        CountDownLatch latch = new CountDownLatch(1);
        call.accept(account, (body, bean) -> {
            result[0] = body;
            result[1] = bean;
            latch.countDown();
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void anInsertedAccountIsRestoredAsAProPass() throws Exception {
        Object[] first = await(ReqManager::insertDraneTra, "user@example.com");
        assertTrue(((ResponseBean) first[1]).isMiscSuccessful());
        assertTrue(((DraneTraResponse) first[0]).newUser);
        Object[] again = await(ReqManager::insertDraneTra, "user@example.com");
        assertFalse(((DraneTraResponse) again[0]).newUser);
        assertEquals(((DraneTraResponse) first[0]).no, ((DraneTraResponse) again[0]).no);

        Object[] restored = await(ReqManager::restoreDraneTra, "user@example.com");
        DraneTraRestoreResponse body = (DraneTraRestoreResponse) restored[0];
        assertTrue(body.isDraneTra);
        assertEquals(1, body.count);
        assertFalse(((DraneTraRestoreResponse) await(ReqManager::restoreDraneTra, "other@example.com")[0]).isDraneTra);
    }

    @Test
    public void anUnreachableServerAnswersWithoutABodyAndAFailedBean() throws Exception {
        server.stop();
        Object[] result = await(ReqManager::restoreDraneTra, "user@example.com");
        assertNull(result[0]);
        assertFalse(((ResponseBean) result[1]).isMiscSuccessful());
    }
}
