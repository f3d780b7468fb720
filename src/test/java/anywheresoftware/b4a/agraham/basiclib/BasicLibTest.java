/*
 * Tests BasicLib end to end: a Host object receives every event and answers host-sub calls, and
 * each test reads back the Host's log. The helpers load, run and fail wrap LoadCodeAsString and
 * Run, and they assert on the error string. printed rebuilds program output from the "Print:"
 * entries, since Print reaches the host as a message titled Print. One BasicLib and one Host are
 * created for each test, and @Before joins them with the prefix "Bas", so a test may load several
 * programs in turn.
 */
package anywheresoftware.b4a.agraham.basiclib;

import android.os.Looper;

import anywheresoftware.b4a.BA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of shared/JOBS.md through BasicLib, joined to a recording host by the BA stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicLibTest
{
    /** The host app: logs each event of the prefix "bas" and has three host subs. */
    public static class Host
    {
        /**
         * Entries read "loaded:" plus error, "starting", title:text, "stepped:N", "break:N" or
         * "ended:" plus error; tests compare the list with these strings directly.
         */
        public final List<String> log = new ArrayList<>();
        /**
         * Runs while the program is paused at a break line, so a test can read or change its
         * state.
         */
        public Runnable onBreak;

        public void bas_loaded(String error) { log.add("loaded:" + error); }

        public void bas_starting() { log.add("starting"); }

        public void bas_message(String text, String title) { log.add(title + ":" + text); }

        public void bas_stepped(int line) { log.add("stepped:" + line); }

        public void bas_break(int line)
        {
            log.add("break:" + line);
            if (onBreak != null) onBreak.run();
        }

        public void bas_ended(String error) { log.add("ended:" + error); }

        /**
         * twice, nothing and where are the host subs the program reaches through Sys, SysGui and
         * their aliases.
         */
        public String twice(String s) { return s + s; }

        public String nothing() { return null; }

        public String where(String tag)
        {
            // Records the calling thread, so job12 can tell direct calls from calls posted to the
            // main thread.
            log.add(tag + " on " + Thread.currentThread().getName());
            return tag;
        }
    }

    private final Host host = new Host();
    private final BasicLib lib = new BasicLib();

    @Before
    public void initialize()
    {
        // The prefix "Bas" differs in case from the bas_ methods; BA finds host methods ignoring
        // case, so the events still arrive.
        lib.Initialize(new BA(host), "Bas");
    }

    private void load(String... lines)
    {
        boolean loaded = lib.LoadCodeAsString(String.join("\n", lines));
        assertTrue(lib.getErrorString(), loaded);
    }

    /** What the program printed, a line a Print. */
    private String printed()
    {
        StringBuilder text = new StringBuilder();
        for (String entry : host.log)
            if (entry.startsWith("Print:")) text.append(entry.substring(6)).append('\n');
        return text.toString();
    }

    /** Clears the log, loads and runs the lines, asserts the run ended without error and returns what it printed. */
    private String run(String... lines)
    {
        host.log.clear();
        load(lines);
        assertTrue(lib.getErrorString(), lib.Run(new String[0]));
        return printed();
    }

    /** Runs the lines and returns the error that ended the run. */
    private String fail(String... lines)
    {
        load(lines);
        assertFalse(lib.Run(new String[0]));
        // A failed run must end with the ended event, and that event must carry the same error
        // string.
        assertEquals("ended:" + lib.getErrorString(), host.log.get(host.log.size() - 1));
        return lib.getErrorString();
    }

    @Test
    public void job1LoadsTextOrLinesAndReportsLoadErrors()
    {
        // The leading BOM and the CRLF line ends must be ignored.
        assertTrue(lib.LoadCodeAsString("\uFEFFx = 2\r\nPrint x\r\n"));
        // This load replaces the earlier program, so the run prints x = 1 followed by "!".
        assertTrue(lib.LoadCodeAsArray(new String[]{"\uFEFFx = 1\r", "Print x & \"!\"\r"}));
        assertTrue(lib.Run(new String[0]));
        assertEquals("1!\n", printed());
        // Each successful load raises loaded with an empty error.
        assertEquals(Arrays.asList("loaded:", "loaded:"), host.log.subList(0, 2));
        String[][] errors = {
                {"x = 1 @ 2", "Tokeniser : unrecognized token beginning with @ - Chr(64)"},
                {"Goto nowhere", "Goto : label nowhere not found"},
                {"For i = 1 To 3\nPrint i", "Matching NEXT for FOR not found"},
                {"g = 1\nSub F(g)\nEnd Sub", "Local variable cannot hide global variable g"}};
        for (String[] error : errors)
        {
            assertFalse(lib.LoadCodeAsString(error[0]));
            assertEquals(error[1], lib.getErrorString());
            // A failed load also raises loaded, this time carrying the message.
            assertEquals("loaded:" + error[1], host.log.get(host.log.size() - 1));
        }
    }

    @Test
    public void job2RunRaisesStartingMessagesAndEnded()
    {
        // args(1) is "b", so args count from 0. ";" joins with nothing and "," with a tab, giving
        // "b-\t3". "?" prints like Print, and AppClose ends the run so "never" is not printed.
        load("Print args(1); \"-\", ArrayLen(args)", "? \"q\"", "MsgBox(\"body\", \"title\")", "Sleep(50)", "AppClose", "Print \"never\"");
        host.log.clear();
        long start = System.currentTimeMillis();
        assertTrue(lib.Run(new String[]{"a", "b", "c"}));
        // Sleep(50) must block the run for at least 50 ms.
        assertTrue(System.currentTimeMillis() - start >= 50);
        assertEquals(Arrays.asList("starting", "Print:b-\t3", "Print:q", "title:body", "ended:"), host.log);
        // A runtime error ends the run before the next line, and the error text names the Java
        // exception.
        assertTrue(fail("x = 1 / \"a\"", "Print \"never\"").startsWith("Run : java.lang.NumberFormatException"));
        assertFalse(printed().contains("never"));
    }

    @Test
    public void job3ExpressionsAndBuiltInFunctions()
    {
        long before = System.currentTimeMillis();
        String out = run(
                "Print 7 Mod 3, 2 ^ 3, 1 + 2 * 3 - 4 / 2, \"a\" & 1, 6 BitAnd 3, 5 BitOr 2, 5 BitXor 1",
                "Print 1 < 2, 2 <= 1, 2 > 1, 1 >= 2, 1 = 1.0, \"a\" <> \"b\", 1 = 1 And 2 = 3, 1 = 1 Or 2 = 3, Not(false)",
                "Print Sin(0), Cos(0), Tan(0), Acos(1), Asin(0), Atan(0), Sqrt(16), Int(2.7), Abs(-3), Max(1, 2), Min(1, 2), Ln(cE), Log(100), Round(3.14159, 2)",
                "x = Rnd(1, 6)",
                "Print x >= 1 And x < 6",
                "Print StrLength(\"abc\"), SubString(\"hello\", 1, 3), StrAt(\"abc\", 1), StrIndexOf(\"hello\", \"l\", 0), StrInsert(\"hello\", 2, \"XY\"), StrRemove(\"hello\", 1, 2)",
                "Print StrReplace(\"aXa\", \"X\", \"Y\"), StrCompare(\"a\", \"B\"), StrCompare(\"a\", \"A\", cCaseSensitive), StrToLower(\"AB\"), StrToUpper(\"ab\"), Format(3.14159, \"0.00\")",
                "Print Asc(\"A\"), Chr(66), IsDigit(\"1\"), IsLetter(\"a\"), IsNumber(\"x\"), IsPunctuation(\"!\")",
                "Print GetA(cRed), GetR(cRed), GetG(cGreen), GetB(cBlue), ARGB(255, 1, 2, 3), cBlack, cWhite",
                "Print cPI; cTab; crlf; cTicksPerDay, cTicksPerHour, cTicksPerMinute, cTicksPerSecond, Version",
                "Print Now");
        // Searching back from length - 2 skips the final newline, so last is the start of the Now
        // line.
        int last = out.lastIndexOf('\n', out.length() - 2) + 1;
        // ARGB(255, 1, 2, 3) is 0xFF010203, which read as a signed int is -16711165.
        assertEquals("1\t8\t5\ta1\t2\t7\t4\n"
                + "true\tfalse\ttrue\tfalse\ttrue\ttrue\tfalse\ttrue\ttrue\n"
                + "0\t1\t0\t0\t0\t0\t4\t2\t3\t2\t1\t1\t2\t3.14\n"
                + "true\n"
                + "3\tell\tb\t2\theXYllo\thlo\n"
                + "aYa\t-1\t32\tab\tAB\t3.14\n"
                + "65\tB\ttrue\ttrue\tfalse\ttrue\n"
                + "255\t255\t130\t255\t-16711165\t-16777216\t-1\n"
                + "3.141592653589793\t\n8.64E7\t3600000\t60000\t1000\t1.4\n", out.substring(0, last));
        // Now must be milliseconds taken during the run.
        long now = Long.parseLong(out.substring(last).trim());
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }

    @Test
    public void job4DatesAndTimes()
    {
        // For 2024-02-29, DateDayOfYear is 31 + 29 = 60, DateAdd(t, 1, 1, 1) lands on 2025-03-29,
        // and TimeAdd(13:45:30, 1, 1, 1) gives 14:46:31.
        assertEquals("2024-02-29\t2024\t2\t29\t5\t60\n2025-03-29\n13:45:30\t13\t45\t30\t14:46:31\n", run(
                "DateFormat(\"yyyy-MM-dd\")",
                "t = DateParse(\"2024-02-29\")",
                "Print Date(t), DateYear(t), DateMonth(t), DateDay(t), DateDayOfWeek(t), DateDayOfYear(t)",
                "Print Date(DateAdd(t, 1, 1, 1))",
                "TimeFormat(\"HH:mm:ss\")",
                "u = TimeParse(\"13:45:30\")",
                "Print Time(u), TimeHour(u), TimeMinute(u), TimeSecond(u), Time(TimeAdd(u, 1, 1, 1))"));
    }

    @Test
    public void job5DoLoopInEveryFormEndsByItsTestOrExit()
    {
        // On pass 1 each Exit fires first, at i = 3, 9, 15, 21 and 27. On pass 2 i restarts at 0
        // and each loop ends by its own test, at 6, 12, 18, 24 and 30.
        assertEquals("3 9 15 21 27\n6 12 18 24 30\nend\n", run(
                "For pass = 1 To 2", "i = 0",
                "Do", "i = i + 1", "If i = 3 * pass Then", "Exit", "End If", "Loop", "s = i",
                "Do While i < 12", "i = i + 1", "If i = 9 And pass = 1 Then", "Exit", "End If", "Loop", "s = s & \" \" & i",
                "Do Until i = 18", "i = i + 1", "If i = 15 And pass = 1 Then", "Exit", "End If", "Loop", "s = s & \" \" & i",
                "Do", "i = i + 1", "If i = 21 And pass = 1 Then", "Exit", "End If", "Loop While i < 24", "s = s & \" \" & i",
                "Do", "i = i + 1", "If i = 27 And pass = 1 Then", "Exit", "End If", "Loop Until i = 30", "Print s & \" \" & i",
                "Next", "Print \"end\""));
    }

    @Test
    public void job5ForNextWithStepAndExit()
    {
        // After a For the variable holds the first value past the limit: -2 after 10, 7, 4, 1 with
        // Step -3, and 9 after 1 To 8. Exit leaves only the inner loop, so j stays 2.
        assertEquals("10 7 4 1 -2\nexits done\t9\t2\n", run(
                "s = \"\"", "For i = 10 To 1 Step -3", "s = s & i & \" \"", "Next", "Print s; i",
                "If i < 0 Then", "For i = 1 To 8", "For j = 1 To 10", "If j = 2 Then", "Exit", "End If", "Next", "Next",
                "Else", "Print \"never\"", "End If", "Print \"exits done\", i, j"));
    }

    @Test
    public void job5GotoLeavesIfSelectAndLoops()
    {
        // Goto top repeats until c = 3. Goto nxt leaves a Select for the label before Next, so
        // case 1 prints nothing. Goto out leaves the inner loop on every pass, giving k = 10 and j
        // = 2.
        assertEquals("goto:\t3\ntwo\nok\t10\t2\n", run(
                "c = 0", "top:", "c = c + 1", "If c < 3 Then", "Goto top", "End If", "Print \"goto:\", c",
                "For i = 1 To 2", "Select i", "Case 1", "Goto nxt", "Case 2", "Print \"two\"", "End Select", "nxt:", "Next",
                "For k = 1 To 9", "For j = 1 To 9", "If j = 2 Then", "Goto out", "End If", "Next", "out:", "Next",
                "If 1 = 1 Then", "Print \"ok\", k, j", "End If"));
    }

    @Test
    public void job5IfElseIfElseAndSelect()
    {
        // An If may nest inside Else If. A Case value may be an expression, so 2 + 1 matches n =
        // 3, and n = 2 falls to Case Else.
        assertEquals("one\tcase one\ntwo\tcase else\nthree\tcase three\nelse\t4\tcase else\nend\n", run(
                "For n = 1 To 4",
                "If n = 1 Then", "s = \"one\"", "Else If n = 2 Then",
                "If n > 1 Then", "s = \"two\"", "Else", "s = \"never\"", "End If",
                "Else If n = 3 Then", "s = \"three\"", "Else", "s = \"else\" & cTab & n", "End If",
                "Select n", "Case 1", "Print s, \"case one\"", "Case 2 + 1", "Print s, \"case three\"",
                "Case Else", "Print s, \"case else\"", "End Select",
                "Next", "Print \"end\""));
    }

    @Test
    public void job5JumpsReachLineOne()
    {
        assertEquals("aaa\n", run("Do While StrLength(s) < 3", "s = s & \"a\"", "Loop", "Print s"));
        assertEquals("xxx\n", run("top:", "c = c & \"x\"", "If StrLength(c) < 3 Then", "Goto top", "End If", "Print c"));
        load("Sub F(n)", "Return n * 2", "End Sub");
        // Call passes arguments as strings, and the result comes back as a string: "4" gives "8".
        assertEquals("8", lib.Call("F", new String[]{"4"}));
    }

    @Test
    public void job6SubsAsStatementsAndInExpressions()
    {
        // F calls G before returning, so "in G" is printed before the line that used F. F(3) = 30
        // and 1 + F(2) = 21. CallSub finds "f" ignoring case, and its value, 40, prints after
        // another "in G".
        assertEquals("in G\nin G\nF:\t30\t21\nin G\n120\t40\nin G\n", run(
                "x = F(3)", "Print \"F:\", x, 1 + F(2)", "Print Fact(5), CallSub(\"f\", 4)", "CallSub(\"g\")",
                "Sub F(n)", "G", "t = n * 10", "Return t", "End Sub",
                "Sub G", "Print \"in G\"", "End Sub",
                "Sub Fact(n)", "If n <= 1 Then", "Return 1", "End If", "Return Fact(n - 1) * n", "End Sub"));
    }

    @Test
    public void job6StackDepthBoundsTheCallDepth()
    {
        String[] fact = {"Print Fact(6)", "Sub Fact(n)", "If n <= 1 Then", "Return 1", "End If", "Return Fact(n - 1) * n", "End Sub"};
        // The default StackDepth is too small for Fact(6), so the run ends with this error.
        assertEquals("Call : stack depth exceeded, increase the StackDepth property", fail(fact));
        lib.setStackDepth(6);
        assertEquals(6, lib.getStackDepth());
        // Six levels are enough for the nested calls Fact(6) down to Fact(1), and 6! = 720.
        assertEquals("720\n", run(fact));
    }

    @Test
    public void job7ArraysAndTypes()
    {
        // ArrayCopy(d, 0, 2, a, 1) copies d(0) and d(1) into a(1) and a(2). c has 2 * 2 * 2 = 8
        // items. StrSplit fills e with 3 items.
        assertEquals("x\ty\tz\t2\t3\t8\t3\nbob\t30\t2\n1\t2\t2\t2\t3\t8\nq\t3\tc\n", run(
                "Dim a(3)",
                "Dim b(2, 3)",
                "Dim c(2, 2, 2)",
                "a(1) = \"x\"",
                "b(1, 2) = \"y\"",
                "c(1, 1, 1) = \"z\"",
                "Print a(1), b(1, 2), c(1, 1, 1), ArrayLen(b, 1), ArrayLen(b, 2), ArrayTotalLen(c), ArrayRank(c)",
                "Dim Type(name, age) p(3)",
                "p.name(1) = \"bob\"",
                "p.age(1) = 30",
                "Print p.name(1), p.age(1), ArrayRank(p)",
                "Array(d, 1, 2, 3)",
                "ArrayCopy(d, 0, 2, a, 1)",
                "Print a(1), a(2), GetItem(\"a\", 2), GetRank(\"b\"), GetLen(\"b\", 2), GetTotalLen(\"c\")",
                "SetItem(\"a\", 0, \"q\")",
                "StrSplit(e, \"a,b,c\", \",\")",
                "Print a(0), ArrayLen(e), e(2)"));
    }

    @Test
    public void job8HostSubsAnswerOrEndTheRun()
    {
        // A Sys call used as a statement drops its result. All four call forms reach twice, even
        // with the name "Twice".
        assertEquals("abab\tcc\tdd\tee\n", run(
                "Sys(\"twice\", \"x\")",
                "Print Sys(\"twice\", \"ab\"), CallHostSub(\"Twice\", \"c\"), SysGui(\"twice\", \"d\"), CallHostGuiSub(\"twice\", \"e\")"));
        // A host sub that returns null ends the run.
        assertEquals("CallHostSub : nothing returned Null", fail("x = Sys(\"nothing\")", "Print \"never\""));
        assertEquals("CallHostSub :  Sub missing not found!", fail("Sys(\"missing\")", "Print \"never\""));
        assertFalse(printed().contains("never"));
    }

    @Test
    public void job9HostCallsSubsOfTheProgram()
    {
        run("total = 0", "Sub Add(n)", "total = total + n", "Show", "Return total", "End Sub", "Sub Show", "Print total", "End Sub",
                "Sub Quit", "For i = 1 To 2", "If i = 2 Then", "Show", "AppClose", "End If", "Next", "End Sub", "Sub Bad", "Add(1 / \"a\")", "End Sub");
        // CanCall matches sub names ignoring case.
        assertTrue(lib.CanCall("add"));
        assertFalse(lib.CanCall("show2"));
        // Globals set by Run persist, so total goes 0 + 4 = 4, then 4 + 5 = 9, and Show prints
        // each value.
        assertEquals("4", lib.Call("Add", new String[]{"4"}));
        assertEquals("9", lib.Call("add", new String[]{"5"}));
        assertEquals("4\n9\n", printed());
        // An unknown sub gives "" and sets the error, and it also raises ended.
        assertEquals("", lib.Call("nope", null));
        assertEquals("Call : Sub nope not found", lib.getErrorString());
        assertEquals("ended:Call : Sub nope not found", host.log.get(host.log.size() - 1));
        host.log.clear();
        for (int i = 0; i < 6; i++)
        {
            // Each of six rounds of AppClose inside a For, and of a runtime error, must leave the
            // program callable. Quit prints 9 each time, and a later Add(1) gives 10.
            assertEquals("", lib.Call("Quit", null));
            assertEquals("", lib.Call("Bad", null));
        }
        assertEquals("10", lib.Call("Add", new String[]{"1"}));
        assertEquals("9\n9\n9\n9\n9\n9\n10\n", printed());
    }

    @Test
    public void job10HostSharesVariables()
    {
        load("Dim a(3)", "a(1) = \"one\"", "F(\"p\")", "Print g, a(2), b(0), c(1)", "b(1) = \"w\"",
                "Sub F(x)", "y = x & \"!\"", "Print y", "End Sub");
        String[] shared = {"s0", "s1"};
        lib.setBreakAtLine(8);
        host.onBreak = () -> {
            assertEquals("p!", lib.GetLocal("y"));
            lib.SetLocal("y", "local");
            assertEquals("one", lib.GetArrayItem("a", 1));
            assertEquals(3, lib.GetArrayLength("a"));
            lib.SetArrayItem("a", 2, "two");
            lib.SetGlobal("g", "glob");
            // ShareArray lets b use the host's array, so b(1) = "w" later shows up in shared[1].
            lib.ShareArray("b", shared);
            lib.SetArray("c", new String[]{"c0", "c1"});
        };
        assertTrue(lib.getErrorString(), lib.Run(new String[0]));
        // The local set at the break prints "local". The later Print line sees glob, two, s0 from
        // the shared array, and c1.
        assertEquals("local\nglob\ttwo\ts0\tc1\n", printed());
        assertEquals("w", shared[1]);
        // a(0) was never set, so it reads as "".
        assertEquals(Arrays.asList("", "one", "two"), Arrays.asList(lib.GetArray("a")));
        assertEquals("glob", lib.GetGlobal("G"));
    }

    @Test
    public void job11StepBreakHaltAndProgramText()
    {
        assertTrue(lib.LoadCodeAsString("Print 0\nPrint 9"));
        // ProgramLine counts from 1 and returns the line with a newline. Past the end it returns
        // "Null".
        assertEquals("Print 9\n", lib.ProgramLine(2));
        assertTrue(lib.LoadCodeAsArray(new String[]{"x = 1", "MsgBox(\"m\", \"s\")", "Print x", "Print \"never\""}));
        // The fourth line is counted, even though Halt stops the run before it.
        assertEquals(4, lib.getProgramLines());
        assertEquals("Print x\n", lib.ProgramLine(3));
        assertEquals("Null", lib.ProgramLine(5));
        assertEquals("x = 1\n", lib.getProgram()[0]);
        host.log.clear();
        lib.setStep(true);
        lib.setBreakAtLine(3);
        host.onBreak = () -> {
            assertEquals("m", lib.getMessageString());
            assertEquals("s", lib.getSubjectString());
            assertFalse(lib.getFinished());
            lib.Halt();
        };
        assertTrue(lib.Run(new String[0]));
        assertEquals(Arrays.asList("starting", "stepped:1", "stepped:2", "s:m", "stepped:3", "break:3", "Print:1", "ended:"), host.log);
        assertTrue(lib.getFinished());
        assertEquals(3, lib.getLineNumber());
        assertEquals("", lib.getErrorString());
        assertEquals(1.4, lib.getVersion(), 0);
    }

    @Test
    public void job12RunOnAWorkerPostsEventsAndSysGuiToTheMainThread() throws InterruptedException
    {
        load("Print Sys(\"where\", \"sys\")", "SysGui(\"where\", \"gui\")");
        host.log.clear();
        // The worker only finishes Run. Which events arrive where is read from the log after join
        // and after idle.
        Thread worker = new Thread(() -> lib.Run(new String[0]), "worker");
        worker.start();
        worker.join();
        // Before the main looper runs, only the Sys call has reached the host, directly on the
        // worker thread.
        assertEquals(Arrays.asList("sys on worker"), host.log);
        // Runs the posted tasks. The events and the SysGui call then reach the host on the test's
        // main thread, in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sys on worker", "starting", "Print:sys", "gui on " + Thread.currentThread().getName(), "ended:"),
                host.log);
    }

    @Test
    public void job13TokenIntrospection()
    {
        load("x = 1", "Print F(x)", "Sub F(n)", "Return n & \"s\"", "End Sub");
        // dbgGlobal and dbgLiteral are read by index after loading: global 1 is x, literal 0 is 1,
        // and local 0 of F is n.
        assertEquals("x", lib.dbgGlobal(1));
        assertEquals("n", lib.dbgLocal("F", 0));
        assertEquals("1", lib.dbgLiteral(0));
        // dbgTokenName and dbgTokenValue must map a token both ways.
        assertEquals("PRINT", lib.dbgTokenName(lib.dbgTokenValue("PRINT")));
        assertEquals(1, lib.decTokenValueAt(0));
        assertEquals("Variable", lib.dbgTokenNameAt(1));
        assertEquals(lib.getdbgTokens().length(), lib.getdbgTokenCount());
    }
}
