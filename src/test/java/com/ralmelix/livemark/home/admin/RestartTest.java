/*
 * Runs the admin components twice on one temporary home folder. The first run saves a custom list,
 * two blocked applications and two logged visits, then stops. The second run, a fresh manager on
 * the same folder, must read them all back. The start helper repeats the service setup without a
 * password profile or outside server URL.
 */
package com.ralmelix.livemark.home.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.component.ComponentManager;
import com.ralmelix.console.ConsoleTestSupport;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;
import com.ralmelix.livemark.home.admin.net.ProfileFilterHandlerTest;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Custom lists, blocked applications and reports saved in one run of the service are read back
 * in the next run on the same data folder.
 */
public class RestartTest {

    private static ComponentManager start(File home) throws Exception {
        // user.home is set before the manager exists, so the components of both runs find the same
        // data folder.
        System.setProperty("user.home", home.getAbsolutePath());
        ComponentManager manager = new ComponentManager();
        manager.setAttribute("account", "family@example.org");
        manager.setAttribute("garvivel.admin.host", "127.0.0.1");
        // Each run takes a free admin port of its own.
        manager.setAttribute("garvivel.admin.port", ConsoleTestSupport.freePort());
        ProfileFilterHandlerTest.registerAdminComponents(manager);
        manager.startAll();
        return manager;
    }

    @Test
    public void settingsAndReportsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("restart").toFile();
        ComponentManager manager = start(home);
        CustomListsManager lists = manager.getComponent(CustomListsManager.class);
        UrlFilterList list = lists.dataFor(null);
        list.addBlockedDomain("games-site.com");
        list.addAllowedDomain("kids-site.com");
        lists.saveEntity(list);
        KillerComponent killer = manager.getComponent(KillerComponent.class);
        BlockAppsSettings apps = killer.dataFor(null);
        apps.addBlockApp("/Applications/Games.app", "Games", "Games");
        apps.addBlockApp("/Applications/Chat.app", "Chat", "Chat");
        killer.saveEntity(apps);
        // Two visits are logged in the first run; the report is counted after the restart.
        manager.getComponent(UpdatePreferences.class).logVisit(new URL("http://a.example.com/"), true);
        manager.getComponent(UpdatePreferences.class).logVisit(new URL("http://b.example.com/"), false);
        // Ends the first run before the second starts on the same folder.
        manager.stopAll();

        manager = start(home);
        try {
            list = manager.getComponent(CustomListsManager.class).dataFor(null);
            // Only games-site.com was added, yet its www subdomain counts as blocked.
            assertTrue(list.isBlocked(new URI("http://www.games-site.com/")));
            // An allowed domain matches URLs with a path too.
            assertTrue(list.isAllowed(new URI("http://kids-site.com/a")));
            apps = manager.getComponent(KillerComponent.class).dataFor(null);
            assertEquals(2, apps.getBlockApps().size());
            // Order is kept: Chat, added second, is at index 1.
            assertEquals("Chat", apps.getBlockApps().get(1).getDisplayName());
            manager.getComponent(UpdatePreferences.class).logVisit(new URL("http://c.example.com/"), false);
            // The two visits from the first run plus this one make 3 entries.
            assertEquals(3, manager.getComponent(ReportingService.class).dataFor(null).getEntries().size());
        } finally {
            manager.stopAll();
        }
    }
}
