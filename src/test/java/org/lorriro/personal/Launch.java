/*
 * Runs the app under Robolectric as a manual demo that asserts nothing. It sets up the activity,
 * drives the service intent the activity queued, then polls the notification manager for about
 * five seconds and prints each notification line as it appears or changes. It ends by printing the
 * screen text.
 */
package org.lorriro.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Запуск приложения: mvn -q test -Dtest=Launch. Печатает уведомления мониторинга и экран. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        MainActivity activity=Robolectric.setupActivity(MainActivity.class);
        // Robolectric does not run started services by itself, so the queued intent is taken and
        // pushed through create and one start command.
        Robolectric.buildService(MonitorService.class,shadowOf(activity).getNextStartedService())
          .create().startCommand(0,1);
        NotificationManager manager=activity.getSystemService(NotificationManager.class);
        Map<Integer,String> shown=new HashMap<>();
        // Fifty passes with a 100 ms sleep after each give the service's background work roughly
        // five seconds to post.
        for(int i=0;i<50;i++,Thread.sleep(100))
            for(StatusBarNotification s: manager.getActiveNotifications()) {
                Notification n=s.getNotification();
                String line=s.getId()+" ["+n.getChannelId()+"] "+n.extras.getCharSequence(Notification.EXTRA_TITLE)
                  +": "+n.extras.getCharSequence(Notification.EXTRA_TEXT);
                // put returns the previous line for that id, so a line prints when first seen and
                // again only when its text changes.
                if(!line.equals(shown.put(s.getId(),line))) System.out.println(line);
            }
        System.out.println("Экран: "+((TextView)shadowOf(activity).getContentView()).getText());
    }
}
