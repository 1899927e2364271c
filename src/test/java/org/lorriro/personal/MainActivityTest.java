/*
 * Checks the activity under Robolectric. Opening it with a route extra must start the monitor
 * service and display that route. A later intent delivered to the running activity must replace
 * the text. The test also checks app wiring: package name, launcher icon and network security
 * config resource.
 */
package org.lorriro.personal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensMonitorAndShowsSignalRoutes() {
        Intent open=new Intent(RuntimeEnvironment.getApplication(),MainActivity.class)
          .putExtra("spreaddock.route","book:BTC");
        // setup runs create, start and resume, so onCreate has already shown the opening intent.
        ActivityController<MainActivity> controller=Robolectric.buildActivity(MainActivity.class,open).setup();
        MainActivity activity=controller.get();
        assertEquals("org.spreaddock.app",activity.getPackageName());
        assertNotNull(activity.getDrawable(R.mipmap.ic_launcher));
        assertNotNull(activity.getResources().getXml(R.xml.network_security_config));
        // The first queued service intent must target the monitor, proving onCreate started it.
        assertEquals(MonitorService.class.getName(),
          shadowOf(activity).getNextStartedService().getComponent().getClassName());
        TextView view=(TextView)shadowOf(activity).getContentView();
        assertEquals("Сигнал: book:BTC",view.getText().toString());
        // newIntent goes through onNewIntent on the same instance, so the same TextView must
        // change without re-creating the activity.
        controller.newIntent(new Intent(activity,MainActivity.class).putExtra("spreaddock.route","book:ETH"));
        assertEquals("Сигнал: book:ETH",view.getText().toString());
    }
}
