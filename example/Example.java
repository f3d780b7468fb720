/*
 * Loads a BASIC program from a file and runs it through BasicLib, with this class acting as the
 * host that prints each event. The test method reads system properties for the program path, the
 * arguments, stepping and a break line. It then loads and runs the program and prints the outcome.
 */
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.basiclib.BasicLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host app's part: the event subs for the prefix "bas" and one host sub, Shout. It runs under
 * Robolectric, started through surefire:
 * mvn test -Dtest=Example -Dbas=example/sample.bas [-Dargs=a,b] [-Dstep=true] [-Dbreak=LINE]
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    public void bas_loaded(String error) { System.out.println("Loaded: " + error); }

    public void bas_starting() { System.out.println("Starting"); }

    public void bas_message(String text, String title) { System.out.println(title + ": " + text); }

    public void bas_stepped(int line) { System.out.println("Stepped: line " + line); }

    public void bas_break(int line) { System.out.println("Break: line " + line); }

    public void bas_ended(String error) { System.out.println("Ended: " + error); }

    public String Shout(String text) { return text.toUpperCase() + "!"; }

    @Test
    public void run() throws Exception
    {
        BasicLib basic = new BasicLib();
        // The prefix "bas" names the event subs; BA matches host methods by name ignoring case.
        basic.Initialize(new BA(this), "bas");
        String program = new String(Files.readAllBytes(Paths.get(System.getProperty("bas", "example/sample.bas"))), "UTF-8");
        String args = System.getProperty("args", "");
        basic.setStep(Boolean.getBoolean("step"));
        // Integer.getInteger gives 0 when -Dbreak is absent or is not a number.
        basic.setBreakAtLine(Integer.getInteger("break", 0));
        // The && skips Run when loading fails. An empty args property gives an empty array, where
        // split would give one empty string.
        boolean result = basic.LoadCodeAsString(program) && basic.Run(args.isEmpty() ? new String[0] : args.split(","));
        System.out.println("Result: " + result + " " + basic.getErrorString());
    }
}
