/*
 * Plays a session file line by line against a CordovaHost. The first word of each line picks a
 * directive that changes the simulated world, or else names a plugin action that the rest of the
 * line feeds as JSON arguments.
 */
package com.miladex.friamatapp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plugin as Cordova does and plays the session file named by -Dsession (see README).
 * Not a test: a plain "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ELXPluginExample {
    @Test
    public void session() throws Exception {
        CordovaHost host = new CordovaHost();
        for (String line : Files.readAllLines(Path.of(System.getProperty("session", "example/session.txt")))) {
            // Splitting at most once keeps the spaces in the rest, so "@event door open" gives
            // "@event" and "door open".
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            // A blank line trims to "", which splits to [""], so it is skipped like a # line.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println();
            switch (words[0]) {
                case "@device":
                    String[] device = rest.split(" ", 2);
                    System.out.println("@ peripheral in range: " + rest);
                    host.device(device[0], device[1]);
                    break;
                case "@event":
                    System.out.println("@ the peripheral sends the event " + rest);
                    host.event(rest);
                    break;
                case "@bluetooth":
                    System.out.println("@ bluetooth " + rest);
                    // Any word other than exactly "on" turns Bluetooth off.
                    host.bluetooth(rest.equals("on"));
                    break;
                default:
                    host.exec(words[0], rest);
            }
        }
    }
}
