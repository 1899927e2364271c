/*
 * Tests the monitor service against the Python module terminal.runtime. The tests change that
 * module's state directly through a Jython interpreter, and the service reads the same state.
 * Because the service works on its own thread, each test polls until status notification 100, or
 * notification 200 onward, shows the expected text. After each test the service is destroyed and
 * the module is reloaded so state does not leak.
 */
package org.lorriro.personal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.chaquo.python.Python;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.python.util.PythonInterpreter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    /**
     * Kept so reset can destroy whatever service a test built; null when none is left to destroy.
     */
    private ServiceController<MonitorService> controller;

    /** Меняет состояние terminal.runtime так, как это делает остальной терминал. */
    static void runtime(String code,Object... v) {
        Python.getInstance(); // Jython запускается один раз, не одновременно с потоком сервиса.
        PythonInterpreter python=new PythonInterpreter();
        // The extra arguments are visible to the code as the array v, so v[0] is the first one;
        // the module is available as r.
        python.set("v",v);
        python.exec("import terminal.runtime as r\n"+code);
    }

    static boolean running() {
        // Matches the JSON text from mobile_alerts, so the spacing in "\"running\": true" must
        // match its output or this reads false.
        return Python.getInstance().getModule("terminal.runtime").callAttr("mobile_alerts")
          .toString().contains("\"running\": true");
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Checks before each 50 ms sleep, so an already true condition returns at once; fails
        // after 30 seconds.
        for(long end=System.currentTimeMillis()+30_000; !done.call(); Thread.sleep(50))
            assertTrue("не дождались",System.currentTimeMillis()<end);
    }

    static String extra(Notification n,String key) {
        // String.valueOf turns a missing extra into the text "null", so comparisons fail instead
        // of throwing.
        return n==null ? null : String.valueOf(n.extras.getCharSequence(key));
    }

    private MonitorService start() {
        controller=Robolectric.buildService(MonitorService.class,new Intent()).create().startCommand(0,1);
        return controller.get();
    }

    private Notification posted(int id) {
        return shadowOf(controller.get().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private void status(String text) throws Exception {
        until(() -> text.equals(extra(posted(100),Notification.EXTRA_TEXT)));
    }

    private void stopsWith(String title) throws Exception {
        until(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(title,extra(posted(200),Notification.EXTRA_TITLE));
    }

    @After public void reset() {
        if(controller!=null) controller.destroy();
        // Reloading restores module globals such as linked, enabled, offline, events and
        // stop_reason, and any replaced function.
        runtime("reload(r)");
    }

    @Test public void startShowsRuntimeStatus() throws Exception {
        MonitorService service=start();
        // Notification 100 with "Запуск…" must be in the foreground right after the start command,
        // before any runtime status.
        assertEquals(100,shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Запуск…",extra(shadowOf(service).getLastForegroundNotification(),Notification.EXTRA_TEXT));
        status("Сканер работает на телефоне");
        // Flags accumulate, so each later status is checked with the earlier flags still set.
        runtime("r.linked=True");
        status("Получаем сканер Windows · нажмите, чтобы открыть");
        runtime("r.enabled=False");
        status("Сканирование на паузе · откройте SpreadDock");
        runtime("r.offline=True");
        status("Нет связи с Windows · ждём Wi-Fi");
    }

    @Test public void signalsBecomeNotificationsWithRoutes() throws Exception {
        runtime("r.events += [{'title': v[0], 'text': 'BTC', 'route': 'book:BTC_USDT'},\n"
          +"  {'title': 'x', 'text': 'y', 'route': 'a b'}, {'title': 'x', 'text': 'y', 'route': None}]","Кандидат");
        start();
        until(() -> posted(202)!=null);
        assertEquals("tradein-candidates",posted(200).getChannelId());
        assertEquals("Кандидат",extra(posted(200),Notification.EXTRA_TITLE));
        assertEquals("book:BTC_USDT",shadowOf(posted(200).contentIntent).getSavedIntent().getStringExtra("spreaddock.route"));
        for(int id: new int[]{201,202})
            assertNull(shadowOf(posted(id).contentIntent).getSavedIntent().getStringExtra("spreaddock.route"));
    }

    @Test public void stopEndsMonitoringInRuntime() throws Exception {
        MonitorService service=start();
        status("Сканер работает на телефоне");
        // The STOP action sent as start id 2 must stop the service within this call.
        controller.withIntent(new Intent(MonitorService.STOP)).startCommand(0,2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller=null;
        // The runtime ends monitoring only after the service is gone, so running is polled.
        until(() -> !running());
    }

    @Test public void lateStopOfOldRunKeepsNewOne() {
        // Turning off owner 'old' after 'new' has taken over must leave monitoring on.
        runtime("r.mobile_background(True, 'old')\nr.mobile_background(True, 'new')\nr.mobile_background(False, 'old')");
        assertTrue(running());
    }

    @Test public void endedAccessIsReportedAndStops() throws Exception {
        // A stop_reason set before start must become the text of notification 200.
        runtime("r.stop_reason=v[0]","Подписка закончилась");
        start();
        stopsWith("Доступ к мониторингу закончился");
        assertEquals("Подписка закончилась",extra(posted(200),Notification.EXTRA_TEXT));
    }

    @Test public void timeoutIsReportedAndStops() throws Exception {
        // The service is only created, never started, before Android's timeout callback fires.
        controller=Robolectric.buildService(MonitorService.class).create();
        controller.get().onTimeout(1,0);
        stopsWith("Мониторинг остановлен Android");
    }

    @Test public void refusedStartIsReportedAndStops() throws Exception {
        // Replacing mobile_background makes every start request raise.
        runtime("def refuse(on, owner): raise RuntimeError()\nr.mobile_background=refuse");
        start();
        stopsWith("Мониторинг не запущен");
    }
}
