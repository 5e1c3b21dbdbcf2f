package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.MessageValue;
import com.dalraria.host.AppHost;
import com.dalraria.service.RttService;
import com.dalraria.service.ServiceCallback;
import com.dalraria.service.ServiceConnectionManager;
import com.dalraria.util.LogUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    /** The service's other end, as a main screen is: it keeps each message the service sends. */
    private final ServiceCallback screen = new ServiceCallback() {
        private final FilterConfig filter = new FilterConfig();
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain(msg);
                messages.add(copy);
            }
        };

        @Override
        public FilterConfig getFilterConfig() {
            return filter;
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public String getHeartUrl() {
            return "http://127.0.0.1:9/heartbeat";
        }

        @Override
        public Integer getHeartInterval() {
            return 30;
        }

        @Override
        public String getPackageName() {
            return RuntimeEnvironment.getApplication().getPackageName();
        }
    };

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void agentTrafficReportsBecomeRates() throws Exception {
        LogUtil.init(RuntimeEnvironment.getApplication());
        AppHost.installAgent();
        AppHost.startVpnService();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(files, "cpeagent.conf").toPath(), "orchid=7\ncpeid=12\ncustomerid=1001\n".getBytes());
        ServiceConnectionManager connection = new ServiceConnectionManager(RuntimeEnvironment.getApplication(),
                RttService.class, screen);
        connection.bindToService();

        AppHost.waitFor(() -> messages.stream().anyMatch(m -> m.what == MessageValue.FLOWS.getValue()));
        Bundle flow = messages.stream().filter(m -> m.what == MessageValue.FLOWS.getValue()).findFirst().get().getData();
        assertEquals(125000.0, flow.getDouble("downByte"), 0);
        assertEquals(0, flow.getLong("status"));
        double down = flow.getDouble("down");
        double up = flow.getDouble("up");
        assertTrue(down > 300000 && down <= 1000000);
        assertEquals(down, 10 * up, 80);
        connection.unbindFromService();
    }
}
