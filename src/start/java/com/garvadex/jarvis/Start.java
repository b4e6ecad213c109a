/*
 * The start example: Robolectric stands in for the phone (see Host and Device). It runs the hub
 * stand-in, launches the manifest's launcher activity, creates and starts each service the app
 * asks for, idles the main looper and prints what the screen shows. Lines from standard input:
 * "tap <id name or text>" taps that view; "type <id name> <text>" replaces that field's text; any
 * other line is typed into the chat box and sent (on a page without one, it fills the first empty
 * field).
 */
package com.garvadex.jarvis;

import com.garvadex.hub.HubStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Start {
    public static void main(String[] args) throws Exception {
        HubStub.main(args);
        // The exit status follows the JUnit result: 0 when Phone.run passed, 1 otherwise.
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {Device.Manager.class, Device.Projection.class, Device.Frame.class})
    public static class Phone {
        @Test public void run() throws Exception {
            Host host = new Host();
            host.print = true;
            host.launch();
            // Lets the host run 3000 ms so launch and service start-up settle before the first
            // screen is printed.
            host.settle(3000);
            System.out.print(host.show());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                // At most three parts, so the text keeps its spaces: "type etName hello world"
                // gives "type", "etName" and "hello world".
                String[] words = line.split("\\s+", 3);
                // Tested on the whole line, so a bare "tap" with no space after it falls through
                // and is sent as chat; a "type" line with fewer than three words is also sent as
                // chat.
                if (line.startsWith("tap ")) host.tap(line.substring(4).trim());
                else if (words[0].equals("type") && words.length == 3) host.fill(words[1], words[2]);
                else host.type(line);
                // Each command gets 2500 ms for the hub reply and view updates before the screen
                // is printed again.
                host.settle(2500);
                System.out.print(host.show());
            }
        }
    }
}
