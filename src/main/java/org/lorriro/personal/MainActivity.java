/*
 * Starts the monitoring service when the screen is created and shows the route carried by
 * whichever intent reached the activity. Both onCreate and onNewIntent pass their intent to show,
 * which reads the "spreaddock.route" extra into the single TextView.
 */
package org.lorriro.personal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Экран приложения: запускает фоновый мониторинг и показывает маршрут
 * сигнала, по уведомлению которого он открыт.
 */
public class MainActivity extends Activity {
    private TextView view;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        view=new TextView(this);
        setContentView(view);
        // Android 13 and later need a runtime grant to post notifications; the request does not
        // block, so the service is started whatever the answer.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
        Intent monitor=new Intent(this,MonitorService.class);
        // From Android 8 a background start must go through startForegroundService, which obliges
        // the service to call startForeground soon after.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(monitor);
        else startService(monitor);
        show(getIntent());
    }

    // Активность single top: сигнал, нажатый при открытом приложении, приходит сюда.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps later getIntent calls returning this route instead of the one that first opened
        // the screen.
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        String route=intent.getStringExtra("spreaddock.route");
        // A missing extra means a plain launch; for example the route "book:BTC" is shown as
        // "Сигнал: book:BTC".
        view.setText(route==null ? "Фоновый мониторинг запущен" : "Сигнал: "+route);
    }
}
