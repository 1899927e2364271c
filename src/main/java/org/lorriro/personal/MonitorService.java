/*
 * Runs a foreground service that tells the Python module terminal.runtime to enter background mode
 * under this instance's random owner id, then polls mobile_alerts every two seconds on one worker
 * thread. Each poll's JSON updates the ongoing status notification (id 100) only when its text
 * changes, and each listed event is posted as a separate alert on a second channel. The stop
 * action, a failed start, a runtime report of running false, and a system timeout all call
 * stopSelf. onDestroy then queues the mobile_background false call and the wake lock release on
 * the same worker before shutting it down.
 */
package org.lorriro.personal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.chaquo.python.Python;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground-сервис фонового мониторинга. Каждые две секунды опрашивает
 * локальный runtime и сам отправляет уведомления по полученным сигналам.
 */
public class MonitorService extends Service {
    /**
     * Sent by the notification's stop button; onStartCommand treats this action, like a null
     * intent, as a request to stop.
     */
    public static final String STOP = "org.lorriro.personal.STOP_MONITOR";
    private static final String STATUS = "tradein-monitor";
    private static final String SIGNALS = "tradein-candidates";
    /**
     * Set before the start work is queued and cleared in onDestroy; while true, further start
     * commands return without queuing anything.
     */
    public static volatile boolean running = false;

    private ScheduledExecutorService worker;
    private PowerManager.WakeLock wake;
    /**
     * Alert ids cycle through 200 to 204, so a new alert replaces the oldest of five; e.g. the
     * sixth signal sees signalId 205, and 205 % 5 + 200 gives 200.
     */
    private int signalId = 200;
    /**
     * Set first thing in onDestroy; queued start work and every tick check it, so nothing new
     * calls the runtime once teardown begins.
     */
    private volatile boolean ending = false;
    /**
     * Starts empty so the first successful tick always posts its status.
     */
    private String lastStatus = "";
    // Идентификатор именно этого запуска сервиса, передаётся в runtime.
    private final String owner = UUID.randomUUID().toString();

    private PendingIntent open() {
        return PendingIntent.getActivity(this,0,
          new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent openRoute(String route) {
        // Only 1 to 180 letters, digits, colons, underscores or hyphens are passed on as a route;
        // anything else opens the plain activity.
        if(route==null || !route.matches("[A-Za-z0-9:_-]{1,180}")) return open();
        Intent i=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtra("spreaddock.route",route);
        // Using the route's hash as the request code keeps alerts for different routes from
        // overwriting each other's extras under FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(this,route.hashCode(),i,
          PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification notification(String text) {
        PendingIntent stop=PendingIntent.getService(this,1,
          new Intent(this,MonitorService.class).setAction(STOP),
          PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O
          ? new Notification.Builder(this,STATUS)
          : new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.ic_menu_search)
          .setContentTitle("SpreadDock · фоновый мониторинг")
          .setContentText(text).setContentIntent(open())
          .setOngoing(true).setOnlyAlertOnce(true)
          .addAction(android.R.drawable.ic_media_pause,"Остановить",stop).build();
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager=getSystemService(NotificationManager.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(STATUS,
              "Фоновый мониторинг", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(SIGNALS,
              "Кандидаты по стаканам и связь", NotificationManager.IMPORTANCE_DEFAULT));
        }
        wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,"SpreadDock:monitor");
        // Without reference counting, one release frees the lock however many times tick acquired
        // it.
        wake.setReferenceCounted(false); worker=Executors.newSingleThreadScheduledExecutor();
    }

    @Override public int onStartCommand(Intent intent,int flags,int startId) {
        // A null intent is also handled as a stop, and START_NOT_STICKY means Android does not
        // recreate the service on its own.
        if(intent==null || STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if(running) return START_NOT_STICKY;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            startForeground(100,notification("Запуск…"),ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(100,notification("Запуск…"));
        // Set on the main thread before the worker starts, so a rapid second start command is
        // ignored.
        running=true;
        worker.execute(() -> {
            if(ending) return;
            try {
                Python.getInstance().getModule("terminal.runtime")
                  .callAttr("mobile_background",true,owner);
                // Polling begins only after the runtime accepted background mode, and it runs on
                // the same single thread, so ticks never overlap.
                if(!ending) worker.scheduleWithFixedDelay(this::tick,0,2,TimeUnit.SECONDS);
            } catch(Exception e) {
                // Any failure of the start call alerts the user and ends the service without ever
                // scheduling a tick.
                signal("Мониторинг не запущен","Откройте SpreadDock и проверьте подключение к Windows.");
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    private void signal(String title,String text) { signal(title,text,null); }

    private void signal(String title,String text,String route) {
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O
          ? new Notification.Builder(this,SIGNALS)
          : new Notification.Builder(this);
        Notification n=b.setSmallIcon(android.R.drawable.ic_menu_search)
          .setContentTitle(title).setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(openRoute(route))
          .setAutoCancel(true).build();
        getSystemService(NotificationManager.class).notify(signalId++%5+200, n);
    }

    private void tick() {
        if(ending) return;
        try {
            // The lock is not reference counted and expires after ten minutes, so each tick
            // re-acquires it once it has lapsed.
            if(!wake.isHeld()) wake.acquire(10L*60_000L);
            String raw=Python.getInstance().getModule("terminal.runtime")
              .callAttr("mobile_alerts").toString();
            JSONObject data=new JSONObject(raw);
            // A stopped runtime ends the service, with an alert only when it supplies a reason.
            if(!data.getBoolean("running")) {
                if(data.has("stop_reason"))
                    signal("Доступ к мониторингу закончился",data.getString("stop_reason"));
                stopSelf();
                return;
            }
            String state;
            // Checks run in priority order: offline beats paused, and paused beats linked.
            if(data.optBoolean("offline")) state="Нет связи с Windows · ждём Wi-Fi";
            else if(!data.optBoolean("enabled"))
                state="Сканирование на паузе · откройте SpreadDock";
            else if(data.optBoolean("linked"))
                state="Получаем сканер Windows · нажмите, чтобы открыть";
            else state="Сканер работает на телефоне";
            if(!state.equals(lastStatus)) {
                getSystemService(NotificationManager.class).notify(100,notification(state));
                lastStatus=state;
            }
            // A missing events array throws and is swallowed with the rest of this tick; events
            // before one that fails to parse have already been posted.
            JSONArray events=data.getJSONArray("events");
            for(int i=0;i<events.length();i++) {
                JSONObject e=events.getJSONObject(i);
                signal(e.getString("title"),e.getString("text"),e.optString("route",null));
            }
        } catch(Exception ignored) { }
    }

    // Android может сам завершить сервис по системному лимиту:
    // сообщаем об этом пользователю и останавливаемся.
    @Override public void onTimeout(int startId,int fgsType) {
        signal("Мониторинг остановлен Android",
          "Достигнут системный лимит фоновой передачи данных. Откройте SpreadDock для проверки состояния.");
        stopSelf();
    }

    @Override public void onDestroy() {
        // These flags are set before cleanup is queued, so any tick still waiting returns at once.
        ending=true; running=false;
        if(worker!=null) {
            // Cleanup is queued on the worker so it runs after an in-flight tick finishes and the
            // Python call stays off the main thread.
            worker.execute(() -> {
                try { Python.getInstance().getModule("terminal.runtime")
                  .callAttr("mobile_background",false,owner);
                } catch(Exception ignored) { }
                if(wake!=null && wake.isHeld()) wake.release();
            });
            // shutdown still runs the queued cleanup task, but the default policy cancels the
            // periodic tick.
            worker.shutdown();
        }
        stopForeground(true); super.onDestroy();
    }

    /**
     * The service supports no binding; it is controlled only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
