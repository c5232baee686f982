package com.ralmelix.livemark.home.admin;

import static org.junit.Assert.assertTrue;

import com.b.component.ComponentManager;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;
import com.ralmelix.console.ConsoleTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Application blocking as the service joins it: an application blocked through KillerComponent
 * and then started is ended by the ApplicationKiller, behind the licence gate (a new install has
 * no valid licence, so the test does what KillerComponent does for one).
 */
public class ApplicationKillerTest {

    @Test
    public void aBlockedApplicationThatIsStartedIsEnded() throws Exception {
        ComponentManager manager = ConsoleTestSupport.startService(ConsoleTestSupport.freePort(), "secret1");
        try {
            // an application bundle, as the Application blocking screen lets the parent choose it
            File app = new File(System.getProperty("user.home"), "Games.app");
            File executable = new File(app, "Contents/MacOS/Games");
            assertTrue(executable.getParentFile().mkdirs());
            Files.copy(new File("/bin/sleep").toPath(), executable.toPath());
            KillerComponent killer = manager.getComponent(KillerComponent.class);
            BlockAppsSettings blocked = killer.getCurrentData();
            blocked.addBlockApp(app.getAbsolutePath(), "Games", null);
            blocked.setUse(true);
            assertTrue(killer.saveEntity(blocked) > 0);

            ApplicationKiller applicationKiller = killer.getKillerManager();
            applicationKiller.loadServices();
            applicationKiller.setActive(true);
            Process game = new ProcessBuilder(executable.getAbsolutePath(), "30").start();
            assertTrue(game.waitFor(10, TimeUnit.SECONDS));
        } finally {
            manager.stopAll();
        }
    }
}
