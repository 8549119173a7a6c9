// Part of the stand-in server (stand-in for the Paper server API).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Main class of the stand-in server jar: {@code java -jar paper-standin-server.jar <serverDir> [--folia]}.
 * Loads and enables the plug-ins of serverDir/plugins, then runs the lines of standard input
 * (each echoed as "&gt; line") until {@code stop} or the end of input, disables the plug-ins and exits.
 *
 * <p>A line is a console command (e.g. {@code datasync status}) or one of:
 * <pre>
 * join &lt;name&gt; | quit &lt;name&gt;                 a player connects / leaves (offline-mode UUID)
 * as &lt;name&gt; &lt;command line&gt;                the player runs a command
 * tab &lt;name|console&gt; &lt;partial line&gt;       prints the completions
 * op &lt;name&gt; | deop &lt;name&gt; | perm &lt;name&gt; &lt;node&gt; &lt;true|false&gt;
 * chat &lt;name&gt; &lt;text&gt;                      AsyncChatEvent, off the main thread
 * click &lt;name&gt; &lt;raw slot&gt; [left|right|shift_left|shift_right|middle]   on the open view (-999: outside)
 * drag &lt;name&gt; &lt;raw slot...&gt; | close &lt;name&gt;
 * give &lt;name&gt; &lt;material&gt; [amount] | effect &lt;name&gt; &lt;type&gt; &lt;seconds&gt; [amplifier] | eco &lt;name&gt; &lt;amount&gt;
 * set &lt;name&gt; &lt;health|food|saturation|exhaustion|level|exp|totalexp|gamemode|flying|allowflight|walkspeed|flyspeed|air|world|location&gt; &lt;value...&gt;
 * show &lt;name&gt;                             state, inventory, ender chest, open view, boss bars
 * papi &lt;name&gt; &lt;text&gt;                      the text with its %placeholders% resolved
 * </pre>
 * Messages are printed as "&lt;recipient&gt;: &lt;plain text&gt;" (console: "CONSOLE: ..."), log records
 * as "[LEVEL] ...", the runner's own reports as "[join] ...", "[quit] ...", "[kick] ...", "[tab] ...",
 * "[click] ...", "[drag] ...", "[show] ...", "[papi] ...", and a bad line as "[error] ...".
 */
public final class ServerRunner {

    private ServerRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar paper-standin-server.jar <serverDir> [--folia]");
            System.exit(2);
        }
        boolean folia = Arrays.asList(args).contains("--folia");
        StandInServer server = StandInServer.start(Path.of(args[0]), folia);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                StandInServer.print("> " + line);
                if (line.trim().equalsIgnoreCase("stop")) {
                    break;
                }
                try {
                    server.execute(line);
                } catch (IllegalArgumentException e) {
                    StandInServer.print("[error] " + e.getMessage());
                } catch (RuntimeException e) {
                    StandInServer.print("[error] " + e);
                }
            }
        }
        server.stop();
        System.exit(0);
    }
}
