/*
 * Interprets a BASIC-like language for a B4A host. LoadCodeAsArray or LoadCodeAsString puts each
 * line's number in front of it and records where each Sub starts; scanprogram then turns the text
 * into a compact char string of line-number chars, token ordinals, literal indices and 'G'/'L'
 * variable slots, and scanagain fills in the jump targets of block statements. Run or Call walks
 * that string with getnexttoken: executeline hands each line to statement, and expressions are
 * evaluated by recursive descent from expression down to factor, with every value held as a String
 * and numbers reparsed with Double.parseDouble. Globals, per-depth locals, the call stack of saved
 * token positions and the per-depth For/Do, If and Select state are shared fields, sized by
 * initvars from the scan results and StackDepth. Initialize must come first, since it builds the
 * keyword table the scanner needs and the event names, and a load must come before Run or Call.
 */
package anywheresoftware.b4a.agraham.basiclib;

import android.graphics.Color;
import android.util.Log;

import anywheresoftware.b4a.BA;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

// B4A methods calling Basic API
// BasicLib.Initialize
// BasicLib.LoadCodeAsString
// BasicLib.LoadCodeAsArray
// BasicLib.Run
// alternatively BasicLib.Call (rather than BasicLib.Run) for each sub in your program
// other methods

@BA.Version(1.4f)
@BA.Author("Example Author")
@BA.ShortName("BasicLib")
public class BasicLib
{
    public void LIBRARY_DOC() { }

    private static final double version = 1.4;

    /**
     * One frame of a For or Do loop, kept in forstack per call depth. exitline is the line after
     * the matching Next or Loop, taken from the statement's slot. loopline is where Next or Loop
     * jumps back to: the first body line for a For, the Do line for a Do. forvariable is the
     * tokeniservariable reference of the counter, and to and step are used only by For.
     */
    private class forstruct
    {
        public int exitline;
        public int loopline;
        public int forvariable[];
        public double to, step;
    }

    /**
     * One frame of an If block per call depth. endifline is its End If line, and val holds the
     * result of the last tested condition, so an Else or ElseIf reached with val "true" knows a
     * branch already ran.
     */
    private class ifstruct
    {
        int endifline;
        String val;
    }

    /**
     * When true, executeline raises the Stepped event before each line; the Step property sets it.
     */
    private boolean stepping = false;
    /**
     * The thread of BA.handler's looper, compared with the current thread to choose between a
     * direct event and a cross-thread event.
     */
    private Thread guithread;
    /**
     * Text and subject of the last Print or MsgBox, which the host reads back through
     * getMessageString and getSubjectString after the Message event.
     */
    private String messagestring = "";
    private String subjectstring = "";

    /**
     * Name tables built by the scan. globalvars maps a lower-case name to its index in globals,
     * subvars maps a Sub name to that Sub's local map, and subptrs maps a Sub name to its 1-based
     * source line. localvars maps the running Sub's names to indices, localsstack holds the
     * localvars saved at each call depth, labelptrs maps a label to its line, lineptrs maps a line
     * number to its offset in the tokenised source, and keywords maps the text of each keyword or
     * symbol to its Token.
     */
    private java.util.HashMap globalvars, subvars, subptrs, localvars, localsstack[], labelptrs, lineptrs, keywords;
    /**
     * literals holds each distinct string or number text once, addressed by the index char after a
     * STRING, NUMBER, SUB or CALL token. statements holds the first token of each line, with a
     * NULL at index 0 so that the index equals the line number. parameters holds the argument
     * values passed into each call depth.
     */
    private java.util.ArrayList literals, statements, parameters[];
    /**
     * source first holds the numbered program text and, after scanprogram, the tokenised char
     * string. globals holds each global as a flat String array; even a scalar has one element.
     * locals is indexed by call depth and then by local index.
     */
    private String source, globals[][], locals[][];
    /**
     * selectvals holds the tested value of the running Select at each call depth. returnval
     * carries a Sub's Return value back to the caller. errorstring keeps only the first error
     * saved since the last reset.
     */
    private String selectvals[], subname, returnval, errorstring = "";
    /**
     * Number of Token values. getnexttoken maps a char to a Token only when the char is below this
     * count, so line-number and index chars at or above it leave currenttoken as it was.
     */
    private int tokentablesize = Token.values().length;
    /**
     * forstackptr and ifstackptr count the open loop and If frames at each call depth, where index
     * 0 is the main program; endselectlines holds the End Select line for each depth.
     */
    private int forstackptr[], ifstackptr[], endselectlines[];
    /**
     * Bounds both the call depth and the number of loop or If frames open at one depth; the stacks
     * are sized from it only when initvars runs.
     */
    private int MaxStackDepth = 5;
    private forstruct[][] forstack;
    private ifstruct[][] ifstack;
    /**
     * Token positions saved at each call, which Return or End Sub restores through gotoplace.
     */
    private int[] callstack;
    /**
     * matchedcases marks, for each depth, that a Case of the running Select has matched. ended
     * stops runprogram and the call loops before their next line.
     */
    private boolean matchedcases[], ended;
    private Random random;
    /**
     * Shared by the date and time functions, each of which calls setTime before reading or adding
     * fields, so no value carries over between them; fields follow the default time zone.
     */
    java.util.Calendar calendar = Calendar.getInstance(Locale.US);
    /**
     * Full event sub names, which Initialize builds from the event name prefix.
     */
    private String Break, Loaded, Stepped, Starting, Message, Ended;
    private BA ba;
    /**
     * callstackptr is the current call depth. localsptr is the locals frame in use, equal to the
     * depth except while call arguments are evaluated. linenum is the line being run or scanned,
     * tokenptr and nextptr bound the current token, and currenttokenvalue is the raw char last
     * read. maxlocals is the largest local count of any Sub, and breakline is the line that raises
     * Break, with 0 meaning none.
     */
    private int callstackptr, localsptr, linenum, nextptr, tokenptr, currenttokenvalue, maxlocals, breakline;
    /**
     * Its pattern is replaced by each Round or Format call.
     */
    private java.text.DecimalFormat numformatter;
    /**
     * Formatters for Date/DateParse and Time/TimeParse. initvars resets them to MM/dd/yyyy and
     * HH:mm, and the DateFormat and TimeFormat statements change them.
     */
    private SimpleDateFormat dateformatter;
    private SimpleDateFormat timeformatter;
    private String dateformat, timeformat;
    private Token currenttoken;
    /**
     * Dimensions of each global as {d0, d1, d2}, where d0 varies fastest. A scalar or
     * one-dimensional array has {n, 0, 0}, and getvariable turns indices into a flat position from
     * these values.
     */
    private int globalsrank[][];
    private String sourcearray[];

    /**
     * Must run before any load, because the scanner looks up every word and symbol in keywords.
     * Event names are the lower-cased prefix plus a suffix, so an event name of Basic gives
     * basic_break, basic_loaded and so on.
     */
    public void Initialize(BA ba1, String eventname)
    {
        ba = ba1;
        // The looper's thread is the host's GUI thread; raiseuievent and callhostsub compare the
        // current thread against it.
        guithread = BA.handler.getLooper().getThread();
        eventname = eventname.toLowerCase();
        Break = eventname + "_break";
        Loaded = eventname + "_loaded";
        Stepped = eventname + "_stepped";
        Starting = eventname + "_starting";
        Message = eventname + "_message";
        Ended = eventname + "_ended";

        // 0 turns off the Break event, since lines are numbered from 1.
        breakline = 0;

        currenttoken = Token.ERROR;
        random = new Random();
        keywords = new java.util.HashMap();
        // A line end is a token of its own, so every statement can check for CR at the end of its
        // line.
        keywords.put("\n", Token.CR);
        keywords.put(",", Token.COMMA);
        keywords.put(".", Token.DOT);
        keywords.put(";", Token.SEMICOLON);
        keywords.put("+", Token.PLUS);
        keywords.put("-", Token.MINUS);
        keywords.put("&", Token.APPEND);
        keywords.put("^", Token.POWER);
        keywords.put("*", Token.TIMES);
        keywords.put("/", Token.DIVIDE);
        keywords.put("%", Token.MOD);
        keywords.put("(", Token.LEFTPAREN);
        keywords.put(")", Token.RIGHTPAREN);
        keywords.put("<", Token.LT);
        keywords.put(">", Token.GT);
        keywords.put("=", Token.EQ);
        // fetchnextoken finds these two-character operators with a two-character lookup, which it
        // accepts only for <>, <= and >=.
        keywords.put("<>", Token.NE);
        keywords.put("<=", Token.LE);
        keywords.put(">=", Token.GE);
        // ? is a short form of Print.
        keywords.put("?", Token.PRINT);
        // A colon after a name makes that name a label for Goto.
        keywords.put(":", Token.LABEL);
        keywords.put("#", Token.SHARP);
        keywords.put("_", Token.UNDERSCORE);

        keywords.put("cpi", Token.CPI);
        keywords.put("ce", Token.CE);
        keywords.put("crlf", Token.CRLF);
        keywords.put("ctab", Token.CTAB);
        keywords.put("ccasesensitive", Token.CASESENSITIVE);
        keywords.put("ccaseunsensitive", Token.CASEUNSENSITIVE);
        keywords.put("cticksperday", Token.CTICKSPERDAY);
        keywords.put("cticksperhour", Token.CTICKSPERHOUR);
        keywords.put("cticksperminute", Token.CTICKSPERMINUTE);
        keywords.put("ctickspersecond", Token.CTICKSPERSECOND);
        keywords.put("now", Token.NOW);
        keywords.put("version", Token.VERSION);

        keywords.put("date", Token.DATE);
        keywords.put("dateadd", Token.DATEADD);
        keywords.put("dateday", Token.DATEDAY);
        keywords.put("datedayofweek", Token.DATEDAYOFWEEK);
        keywords.put("datedayofyear", Token.DATEDAYOFYEAR);
        keywords.put("dateformat", Token.DATEFORMAT);
        keywords.put("datemonth", Token.DATEMONTH);
        keywords.put("dateparse", Token.DATEPARSE);
        keywords.put("dateyear", Token.DATEYEAR);

        keywords.put("time", Token.TIME);
        keywords.put("timeadd", Token.TIMEADD);
        keywords.put("timeformat", Token.TIMEFORMAT);
        keywords.put("timehour", Token.TIMEHOUR);
        keywords.put("timeminute", Token.TIMEMINUTE);
        keywords.put("timesecond", Token.TIMESECOND);
        keywords.put("timeparse", Token.TIMEPARSE);

        keywords.put("callhostsub", Token.CALLHOSTSUB);
        keywords.put("callhostguisub", Token.CALLHOSTGUISUB);
        // sys and sysgui are short forms that map to the same tokens as CallHostSub and
        // CallHostGuiSub.
        keywords.put("sys", Token.CALLHOSTSUB);
        keywords.put("sysgui", Token.CALLHOSTGUISUB);
        keywords.put("callsub", Token.CALLSUB);
        keywords.put("let", Token.LET);
        keywords.put("dim", Token.DIM);
        keywords.put("type", Token.TYPE);
        keywords.put("array", Token.ARRAY);
        keywords.put("getitem", Token.GETITEM);
        keywords.put("setitem", Token.SETITEM);
        keywords.put("getrank", Token.GETRANK);
        keywords.put("getlen", Token.GETLEN);
        keywords.put("gettotallen", Token.GETTOTALLEN);
        keywords.put("arraycopy", Token.ARRAYCOPY);
        keywords.put("arraylen", Token.ARRAYLEN);
        keywords.put("arraytotallen", Token.ARRAYTOTALLEN);
        keywords.put("arrayrank", Token.ARRAYRANK);
        keywords.put("print", Token.PRINT);
        keywords.put("msgbox", Token.MSGBOX);
        keywords.put("true", Token.TRUE);
        keywords.put("false", Token.FALSE);
        keywords.put("if", Token.IF);
        keywords.put("then", Token.THEN);
        keywords.put("else", Token.ELSE);
        keywords.put("elseif", Token.ELSEIF);
        // scanprogram joins end with a following If, Sub or Select into a single ENDIF, ENDSUB or
        // ENDSELECT token.
        keywords.put("end", Token.END);
        keywords.put("endif", Token.ENDIF);
        keywords.put("select", Token.SELECT);
        keywords.put("endselect", Token.ENDSELECT);
        keywords.put("sub", Token.SUB);
        keywords.put("endsub", Token.ENDSUB);
        keywords.put("for", Token.FOR);
        keywords.put("to", Token.TO);
        keywords.put("step", Token.STEP);
        keywords.put("next", Token.NEXT);
        keywords.put("do", Token.DO);
        keywords.put("loop", Token.LOOP);
        keywords.put("while", Token.WHILE);
        keywords.put("until", Token.UNTIL);
        keywords.put("exit", Token.EXIT);
        keywords.put("return", Token.RETURN);
        keywords.put("goto", Token.GOTO);
        keywords.put("case", Token.CASE);
        keywords.put("appclose", Token.APPCLOSE);
        keywords.put("sleep", Token.SLEEP);

        keywords.put("cos", Token.COS);
        keywords.put("sin", Token.SIN);
        keywords.put("tan", Token.TAN);
        keywords.put("acos", Token.ACOS);
        keywords.put("asin", Token.ASIN);
        keywords.put("atan", Token.ATAN);
        keywords.put("sqrt", Token.SQRT);
        keywords.put("int", Token.INT);
        keywords.put("abs", Token.ABS);
        keywords.put("max", Token.MAX);
        keywords.put("min", Token.MIN);
        keywords.put("rnd", Token.RND);
        keywords.put("ln", Token.LN);
        keywords.put("log", Token.LOG);
        keywords.put("round", Token.ROUND);

        keywords.put("not", Token.NOT);
        keywords.put("and", Token.AND);
        keywords.put("or", Token.OR);
        keywords.put("bitand", Token.BITAND);
        keywords.put("bitor", Token.BITOR);
        keywords.put("bitxor", Token.BITXOR);
        // Mod as a word gives the same token as %.
        keywords.put("mod", Token.MOD);

        keywords.put("asc", Token.ASC);
        keywords.put("chr", Token.CHR);
        keywords.put("isdigit", Token.ISDIGIT);
        keywords.put("isletter", Token.ISLETTER);
        keywords.put("isnumber", Token.ISNUMBER);
        keywords.put("ispunctuation", Token.ISPUNC);

        keywords.put("format", Token.FORMAT);
        keywords.put("strat", Token.STRAT);
        keywords.put("strcompare", Token.STRCOMPARE);
        keywords.put("strindexof", Token.STRINDEXOF);
        keywords.put("strinsert", Token.STRINSERT);
        keywords.put("strlength", Token.STRLENGTH);
        keywords.put("strremove", Token.STRREMOVE);
        keywords.put("strreplace", Token.STRREPLACE);
        keywords.put("strtolower", Token.STRTOLOWER);
        keywords.put("strtoupper", Token.STRTOUPPER);
        keywords.put("substring", Token.SUBSTRING);
        keywords.put("strsplit", Token.STRSPLIT);

        keywords.put("geta", Token.GETA);
        keywords.put("getr", Token.GETR);
        keywords.put("getg", Token.GETG);
        keywords.put("getb", Token.GETB);
        keywords.put("argb", Token.ARGB);

        keywords.put("cbeige", Token.CBEIGE);
        keywords.put("cblack", Token.CBLACK);
        keywords.put("cblue", Token.CBLUE);
        keywords.put("cbrown", Token.CBROWN);
        keywords.put("ccyan", Token.CCYAN);
        keywords.put("cgold", Token.CGOLD);
        keywords.put("cgray", Token.CGRAY);
        keywords.put("cgreen", Token.CGREEN);
        keywords.put("corange", Token.CORANGE);
        keywords.put("cpink", Token.CPINK);
        keywords.put("cpurple", Token.CPURPLE);
        keywords.put("cred", Token.CRED);
        keywords.put("csilver", Token.CSILVER);
        keywords.put("cwhite", Token.CWHITE);
        keywords.put("cyellow", Token.CYELLOW);

        // Rem drops the rest of its line during the scan.
        keywords.put("rem", Token.REM);
        keywords.put("*!@!@!@!*", Token.ERROR);
    }

    /**
     * On the GUI thread the event runs at once through raiseEvent2. From any other thread it is
     * handed to raiseEventFromDifferentThread, with a fresh TaskId as the task id.
     */
    private void raiseuievent(String eventsub, Object... objects)
    {
        if (Thread.currentThread() == guithread)
        {
            ba.raiseEvent2(this, true, eventsub, false, objects);
        } else
        {
            TaskId++;
            ba.raiseEventFromDifferentThread(this, this, TaskId, eventsub, false, objects);
        }
    }

    /**
     * Raised by executeline when the line about to run equals breakline; it passes the line
     * number.
     */
    private void BreakEvent()
    {
        raiseuievent(Break, linenum);
    }

    private void EndedEvent()
    {
        //noinspection unchecked
        raiseuievent(Ended, errorstring);
    }

    private void LoadedEvent()
    {
        //noinspection unchecked
        raiseuievent(Loaded, errorstring);
    }

    /**
     * Carries the text and subject that Print or MsgBox set just before raising it.
     */
    private void MessageEvent()
    {
        raiseuievent(Message, messagestring, subjectstring);
    }

    private void StartingEvent()
    {
        //noinspection unchecked
        raiseuievent(Starting);
    }

    private void SteppedEvent()
    {
        //noinspection unchecked
        raiseuievent(Stepped, linenum);
    }

    /**
     * Returns a copy of the global's flat storage, so changes to the result do not reach the
     * program. An unknown name gives an empty array. A multi-dimensional array comes back
     * flattened, with its last index varying fastest.
     */
    @SuppressWarnings("unused")
    public String[] GetArray(String name)
    {
        // Names are trimmed and lower-cased, matching how the scanner stores program names.
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null)
            return globals[(Integer) globalvars.get(name)].clone();
        return new String[0];
    }

    @SuppressWarnings("unused")
    public String GetArrayItem(String name, int i)
    {
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null) return globals[(Integer) globalvars.get(name)][i];
        return "";
    }

    @SuppressWarnings("unused")
    public int GetArrayLength(String name)
    {
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null) return globals[(Integer) globalvars.get(name)].length;
        return -1;
    }

    @SuppressWarnings("unused")
    public String GetGlobal(String name)
    {
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null) return globals[(Integer) globalvars.get(name)][0];
        return "";
    }

    @SuppressWarnings("unused")
    public String GetLocal(String name)
    {
        name = name.trim().toLowerCase();
        if (callstackptr > 0)
        {
            if (localvars.get(name) != null) return locals[callstackptr - 1][(Integer) localvars.get(name)];
            return "";
        } else
        {
            return GetGlobal(name);
        }
    }

    @SuppressWarnings("unused")
    public void Halt()
    {
        ended = true;
    }

    @SuppressWarnings("unused")
    public boolean LoadCodeAsArray(String[] aprogram)
    {
        int linenum = 1;
        boolean success = true;
        subptrs = new java.util.HashMap();
        StringBuilder program = new StringBuilder();
        String line, s;

        // 0xFEFF is the byte order mark as read into a Java char; only the first line can carry
        // it.
        if (aprogram.length > 0 && aprogram[0].length() > 0 && aprogram[0].charAt(0) == 0xFEFF) // remove UTF-8 BOM if present
            aprogram[0] = aprogram[0].substring(1);
        for (int i = 0; i < aprogram.length; i++)
        {
            line = aprogram[i];
            // Drops the '\r' of CRLF text split on "\n". Writing the line back rewrites the
            // caller's array, which becomes sourcearray, so its lines end in "\n".
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            line = line.trim() + "\n";
            aprogram[i] = line;

            // A line whose first three characters are "sub", in any case, is taken as a Sub
            // header. The name runs from the first non-blank after them to '(' or the line end, so
            // "Sub Area(w, h)" is stored as "area" with that line's number.
            if (line.length() > 3 && line.substring(0, 3).toLowerCase().equals("sub"))
            {
                int j = 2;
                do j++;
                while ((line.charAt(j) == ' ') || (line.charAt(j) == '\t'));
                int k = j;
                do k++;
                while ((line.charAt(k) != '\n') && (line.charAt(k) != '('));
                s = line.substring(j, k).toLowerCase();
                subptrs.put(s, linenum);
            }
            program.append(linenum).append(" ").append(line);
            linenum++;
        }

        // ProgramLine, getProgram and getProgramLines read the lines from sourcearray.
        sourcearray = aprogram;
        program.append('\0');
        source = program.toString();
        try
        {
            success = scanprogram();
        } catch (Exception e)
        {
            success = false;
            // An exception keeps any error the scan already saved, since that message is more
            // specific than the exception text.
            if (errorstring.equals("")) errorstring = e.toString();
        }
        if (success) initvars(new String[0]);
        LoadedEvent();
        return success;
    }

    @SuppressWarnings("unused")
    public boolean LoadCodeAsString(String program)
    {
        // Splits on "\n" only; LoadCodeAsArray strips a trailing '\r' from each piece.
        return LoadCodeAsArray(program.split("\n"));
    }

    @SuppressWarnings("unused")
    public String ProgramLine(int linenumber)
    {
        // Line numbers are 1-based; any number outside 1 to the line count returns the text
        // "Null".
        if ((linenumber > 0) && (linenumber < sourcearray.length + 1))
            return sourcearray[linenumber - 1];
        return "Null";
    }

    @SuppressWarnings("unused")
    // Runs the loaded program from its first line.
    public boolean Run(String[] args)
    {
        // initvars rebuilds every global as "", so values set through SetGlobal or SetArray before
        // Run are replaced. args then becomes the global args, and the token pointer returns to
        // the first line.
        initvars(args);
        StartingEvent();
        try
        {
            // Runs one line per pass until ended is set: by an error, Halt, AppClose, reaching a
            // Sub header at depth 0, or running past the last line into the SUB sentinel the scan
            // appends.
            runprogram();
        } catch (Exception e)
        {
            // A Java exception, such as a failed number parse, ends the run here; its text becomes
            // the error only when no error was saved first.
            String msg = "Run : " + e.toString() + " - " + e.getMessage();
            Log.e("B4A", msg + " at line " + linenum);
            Log.e("B4A", "", e);
            if (errorstring.equals(""))
                saveerror(msg);
        }
        EndedEvent();
        // True when the run ended without a saved error.
        return errorstring.equals("");
    }

    @SuppressWarnings("unused")
    // Calls a Sub of the loaded program and returns its Return value.
    public String Call(String sub, String params[])
    {
        String result;
        // Sub names are keyed in lower case.
        sub = sub.toLowerCase();
        if (params == null) params = new String[0];

        if (subptrs.containsKey(sub))
        {
            if (callstackptr < MaxStackDepth)
            {
                // Both depth counters rise together. depth is the level the Sub runs at, and
                // localsdepth is the locals level to restore afterwards.
                callstackptr++;
                localsptr++;
                int depth = callstackptr, localsdepth = localsptr - 1;
                // Values pass as strings into the new depth's list, and the Sub header assigns
                // them to its parameters in order.
                parameters[callstackptr - 1].clear();
                for (int i = 0; i < params.length; i++)
                    parameters[callstackptr - 1].add(params[i]);
                localsstack[callstackptr - 1] = localvars;
                // The token position at the time of the call is saved, just as a statement call
                // saves it, so the Sub's final Return puts the position back where it was before
                // Call.
                callstack[callstackptr - 1] = tokenptr;
                // Jumps to the Sub header line; the first executeline runs the header, which
                // assigns the parameters.
                gotolinenum((Integer) subptrs.get(sub));

                // Clears an earlier end, such as a finished Run or a Halt, so the Sub can run.
                ended = false;

                try
                {
                    do
                    {
                        if (ended)
                        {
                            EndedEvent();
                            return "";
                        }
                        // Runs until the Sub returns from this depth. Only its own lines run with
                        // infactor true, so its final Return leaves the position as restored
                        // instead of stepping on, while the Subs it calls step on as usual.
                        executeline(callstackptr == depth);

                    } while (callstackptr >= depth);
                    // Return set returnval, or End Sub set it to "".
                    result = returnval;

                } catch (Exception e)
                {
                    String msg = "Call : " + sub + " - " + e.toString() + " - " + e.getMessage();
                    Log.e("B4A", msg + " at line " + linenum);
                    Log.e("B4A", "", e);
                    if (errorstring.equals("")) saveerror(msg);
                    EndedEvent();
                    return "";
                } finally
                {
                    // A Halt or an error leaves the levels of the Sub and its callees raised; they
                    // are dropped as End Sub drops them, so later calls start from the caller's.
                    for (; callstackptr >= depth; callstackptr--)
                    {
                        ifstackptr[callstackptr] = 0;
                        forstackptr[callstackptr] = 0;
                    }
                    localsptr = localsdepth;
                    localvars = localsstack[depth - 1];
                }

            } else
            {
                saveerror("Call : stack depth exceeded, increase the StackDepth property");
                EndedEvent();
                return "";
            }
        } else
        {
            saveerror("Call : Sub " + sub + " not found");
            EndedEvent();
            return "";
        }
        return result;
    }

    @SuppressWarnings("unused")
    public boolean CanCall(String sub)
    {
        // True when the loaded program has a Sub of that name, in any case.
        sub = sub.toLowerCase();
        return (subptrs.containsKey(sub));
    }

    /**
     * Counter that gives each cross-thread event its own task id.
     */
    private int TaskId = 0;

    @SuppressWarnings("unused")
    public void SetArray(String name, String[] vals)
    {
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null)
        {
            // Stores a copy of vals and makes the global one-dimensional with vals.length
            // elements, whatever its Dim said.
            globals[(Integer) globalvars.get(name)] = vals.clone();
            globalsrank[(Integer) globalvars.get(name)] = new int[]{vals.length, 0, 0};
        }
    }

    @SuppressWarnings("unused")
    public void SetArrayItem(String name, int i, String val)
    {
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null)
            globals[(Integer) globalvars.get(name)][i] = val;
    }

    @SuppressWarnings("unused")
    public void SetGlobal(String name, String val)
    {
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null)
            globals[(Integer) globalvars.get(name)][0] = val;
    }

    @SuppressWarnings("unused")
    public void SetLocal(String name, String val)
    {
        name = name.trim().toLowerCase();

        // Writes into the frame of the current depth under the running Sub's names. At depth 0 it
        // writes the global instead, and an unknown name is ignored in both cases.
        if (callstackptr > 0)
        {
            if (localvars.get(name) != null)
                locals[callstackptr - 1][(Integer) localvars.get(name)] = val;
        } else SetGlobal(name, val);
    }

    @SuppressWarnings("unused")
    public void ShareArray(String name, String[] vals)
    {
        name = name.trim().toLowerCase();
        if (globalvars.get(name) != null)
        {
            // Stores vals itself, not a copy, so the program and the host read and write the same
            // array until Dim, Array, StrSplit or SetArray replaces it.
            globals[(Integer) globalvars.get(name)] = vals;
            globalsrank[(Integer) globalvars.get(name)] = new int[]{vals.length, 0, 0};
        }
    }

    @SuppressWarnings("unused")
    public int getBreakAtLine()
    {
        return breakline;
    }

    @SuppressWarnings("unused")
    public void setBreakAtLine(int breakatline)
    {
        // executeline compares against this before every line, so a change during a run applies
        // from the next line.
        breakline = breakatline;
    }

    @SuppressWarnings("unused")
    public double getVersion()
    {
        return version;
    }

    @SuppressWarnings("unused")
    public String getErrorString()
    {
        return errorstring;
    }

    @SuppressWarnings("unused")
    public boolean getFinished()
    {
        // True once ended is set by an error, Halt, AppClose or the end of the program; initvars
        // clears it.
        return ended;
    }

    @SuppressWarnings("unused")
    public int getLineNumber()
    {
        // The line being run, or the last line scanned after a load.
        return linenum;
    }

    @SuppressWarnings("unused")
    public String getMessageString()
    {
        return messagestring;
    }

    @SuppressWarnings("unused")
    public String[] getProgram()
    {
        return sourcearray;
    }

    @SuppressWarnings("unused")
    public int getProgramLines()
    {
        return sourcearray.length;
    }

    @SuppressWarnings("unused")
    public int getStackDepth()
    {
        return MaxStackDepth;
    }

    @SuppressWarnings("unused")
    public void setStackDepth(int depth)
    {
        // Takes effect at the next load or Run, when initvars sizes the stacks.
        MaxStackDepth = depth;
    }

    @SuppressWarnings("unused")
    public boolean getStep()
    {
        return stepping;
    }

    @SuppressWarnings("unused")
    public void setStep(boolean step)
    {
        stepping = step;
    }

    @SuppressWarnings("unused")
    public String getSubjectString()
    {
        return subjectstring;
    }

    @SuppressWarnings("unused")
    public String dbgGlobal(int globalid)
    {
        String globalname = "";
        Set<Map.Entry> set = globalvars.entrySet();
        for (Map.Entry entry : set)
        {
            if ((Integer) entry.getValue() == globalid)
            {
                globalname = (String) entry.getKey();
                break;
            }
        }
        return globalname;
    }

    @SuppressWarnings("unused")
    public String dbgLiteral(int literalid)
    {
        return (String) literals.get(literalid);
    }

    @SuppressWarnings("unused")
    public String dbgLocal(String Sub, int localid)
    {
        String localname = "";
        Sub = Sub.toLowerCase();
        java.util.HashMap localvars = (java.util.HashMap) subvars.get(Sub);

        Set<Map.Entry> set = localvars.entrySet();
        for (Map.Entry entry : set)
        {
            if ((Integer) entry.getValue() == localid)
            {
                localname = (String) entry.getKey();
                break;
            }
        }
        return localname;
    }

    @SuppressWarnings("unused")
    public String dbgTokenName(int tokenvalue)
    {
        // Maps an ordinal to its Token name; for example, 2 gives CR.
        return Token.values()[tokenvalue].toString();
    }

    @SuppressWarnings("unused")
    public String dbgTokenNameAt(int i)
    {
        // Reads the char at i as a token ordinal even when it is a line number, literal index or
        // variable slot, so the name means something only at token positions; a char at or above
        // the token count throws.
        String name = Token.values()[source.charAt(i)].toString().toLowerCase();
        // capitalise first letter of name
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    @SuppressWarnings("unused")
    public int dbgTokenValue(String tokenname)
    {
        // Token.valueOf needs the exact upper-case enum name, such as "CR".
        return Token.valueOf(tokenname).ordinal();
    }

    public int decTokenValueAt(int i)
    {
        // returns raw Token value, whether a token or not
        return source.charAt(i);
    }

    @SuppressWarnings("unused")
    public String getdbgTokens()
    {
        // After a load this is the tokenised form, not the program text.
        return source;
    }

    @SuppressWarnings("unused")
    public int getdbgTokenCount()
    {
        return source.length();
    }

    @SuppressWarnings({"unchecked", "SameParameterValue"})
    private String callhostsub(String sub, Object[] params, final boolean onguithread)
    {
        try
        {
            sub = sub.toLowerCase();

            if (params == null) params = new String[0];
            // A missing sub saves an error, which ends the run, and returns null.
            if (!ba.subExists(sub))
            {
                saveerror("CallHostSub :  Sub " + sub + " not found!");
                return null;
            }

            if (!onguithread || Thread.currentThread() == guithread)
            {
                String ret = (String) ba.raiseEvent2(this, true, sub, false, params);
                // A null result is saved as an error but still passed on to the caller.
                if (ret == null)
                {
                    final String msg = "CallHostSub : " + sub + " returned Null";
                    saveerror(msg);
                    Log.e("B4A", msg + " at line " + linenum);
                }
                return ret;
            } else
            {
                TaskId++;
                ba.raiseEventFromDifferentThread(this, this, TaskId, sub, false, params);
                return "";
            }
        } catch (Exception e)
        {
            final String msg = "CallHostSub : " + sub + " - " + e.toString() + " - " + e.getMessage();
            saveerror(msg);
            Log.e("B4A", msg + " at line " + linenum);
            Log.e("B4A", "", e);
            // Any exception, including a result that is not a String, saves an error and gives "".
            return "";
        }
    }

    /**
     * Scanner-side. Reads the identifier that starts at tokenptr (letters, digits, '_' and '#')
     * and sets nextptr after it so the next fetchnextoken resumes there; the name is lower-cased,
     * so variables ignore case.
     */
    private String getvariable()
    {
        int substart = tokenptr;
        do
        {
            tokenptr++;
        }
        while ((Character.isLetterOrDigit(source.charAt(tokenptr))) || (source.charAt(tokenptr) == '_') || (source.charAt(tokenptr) == '#'));
        int length = tokenptr - substart;
        nextptr = tokenptr;
        return source.substring(substart, substart + length).toLowerCase();
    }

    /**
     * Appends a variable slot: 'G' or 'L', then the index as a char. Inside a Sub, a name already
     * known as a global stays global, except that a parameter may not take a global's name; any
     * other name gets that Sub's next local index. Outside a Sub every name is global, so a name
     * counts as global only if it appeared outside a Sub earlier in the text.
     */
    private boolean addvariable(boolean insub, boolean parameter, StringBuilder program)
    {
        String varname = getvariable();
        if (insub)
        {
            if (globalvars.containsKey(varname))
            {
                if (parameter)
                {
                    saveerror("Local variable cannot hide global variable " + varname);
                    return false;
                }
                int index = (Integer) globalvars.get(varname);
                program.append('G');
                program.append((char) index);
            } else
            {
                if (!localvars.containsKey(varname))
                    localvars.put(varname, localvars.size());
                int index = (Integer) localvars.get(varname);
                program.append('L');
                program.append((char) index);
            }
        } else
        {
            if (!globalvars.containsKey(varname))
                globalvars.put(varname, globalvars.size());
            int index = (Integer) globalvars.get(varname);
            program.append('G');
            program.append((char) index);
        }
        return true;
    }

    /**
     * Reuses the index of an equal text, so repeated literals share one entry; the index is stored
     * as a single char.
     */
    private char addliteral(String literal)
    {
        int idx = literals.indexOf(literal);
        if (idx < 0)
        {
            idx = literals.size();
            literals.add(literal);
        }
        return (char) idx;
    }

    /**
     * Converts the numbered text to the tokenised form, one line per pass. Each line becomes its
     * number as a char, the statement token, one or two placeholder slots for block statements,
     * then its remaining tokens. Each NUMBER, STRING, SUB or CALL is followed by its literal
     * index, and each variable by its slot. For example, "3 For i = 1 To 10" becomes char 3, FOR,
     * a slot, VARIABLE 'G' index, EQ, NUMBER with the index of "1", TO, NUMBER with the index of
     * "10", CR.
     */
    private boolean scanprogram()
    {
        boolean insub;
        StringBuilder program = new StringBuilder();
        int substart, length, oldptr, oldnext;
        String labelname;
        boolean parameter;
        boolean success;
        String numstr, str, currentsub = "";

        globalvars = new java.util.HashMap();
        subvars = new java.util.HashMap();
        lineptrs = new java.util.HashMap();
        labelptrs = new java.util.HashMap();
        statements = new java.util.ArrayList();
        statements.add(Token.NULL);
        literals = new java.util.ArrayList();

        insub = false;
        // Global 0 is reserved for args, which initvars fills from Run's arguments.
        globalvars.put("args", 0);
        errorstring = "";
        maxlocals = 0;

        tokeniserinit();
        do
        {
            // The line starts with the number LoadCodeAsArray put in front of it, read here as a
            // NUMBER token.
            linenum = (int) Double.parseDouble(source.substring(tokenptr, nextptr));
            // Maps the line number to the offset of its number char, which is where gotolinenum
            // jumps to.
            lineptrs.put(linenum, program.length());
            // As a char, a line number can be at most 65535; jump targets stored in slots share
            // that limit.
            program.append((char) linenum);

            fetchnextoken();

            // detect the scope of sub by checking End Sub
            if (currenttoken == Token.ENDSUB)
            {
                insub = false;
                // The Sub's local map is stored under its name when its end is met. maxlocals
                // keeps the largest count so initvars can size every locals frame for any Sub.
                subvars.put(currentsub, localvars);
                maxlocals = Math.max(maxlocals, localvars.size());
                currenttoken = Token.ENDSUB;
            }

            // End followed by If, Sub or Select becomes the single ENDIF, ENDSUB or ENDSELECT
            // token; the END token itself is not stored.
            if (currenttoken == Token.END)
            {
                fetchnextoken();
                if (currenttoken == Token.IF) currenttoken = Token.ENDIF;
                if (currenttoken == Token.SUB)
                {
                    insub = false;
                    subvars.put(currentsub, localvars);
                    maxlocals = Math.max(maxlocals, localvars.size());
                    currenttoken = Token.ENDSUB;
                }
                if (currenttoken == Token.SELECT) currenttoken = Token.ENDSELECT;
            }

            if (currenttoken == Token.VARIABLE)
            {
                // A name followed by ':' is a label, and the statement after the colon becomes the
                // line's statement. Otherwise the pointers are put back so addvariable reads the
                // name again as a variable.
                oldptr = tokenptr;
                oldnext = nextptr;
                labelname = getvariable();
                fetchnextoken();
                if (currenttoken == Token.LABEL)
                {
                    fetchnextoken();
                    // Labels map to a line number, so a Goto runs the statement after the colon,
                    // or nothing when the label stands alone.
                    labelptrs.put(labelname, linenum);
                } else
                {
                    tokenptr = oldptr;
                    nextptr = oldnext;
                    currenttoken = Token.VARIABLE;
                }
            }

            // Else If becomes one ELSEIF token. A plain Else is stored first, followed by the
            // token after it, usually CR. ELSE goes into statements in both cases so findelseline
            // can see it.
            if (currenttoken == Token.ELSE)
            {
                fetchnextoken();
                if (currenttoken == Token.IF)
                {
                    currenttoken = Token.ELSEIF;
                    statements.add(Token.ELSEIF);
                } else
                {
                    program.append((char) Token.ELSE.ordinal());
                    statements.add(Token.ELSE);
                }
            } else
            {
                // statements gets exactly one entry per pass, which keeps its index equal to the
                // line number.
                statements.add(currenttoken);
            }

            program.append((char) currenttoken.ordinal());

            // scanagain fills these slots. Do and For get the line after their Loop or Next, Case
            // and Select get the next Case line, and If and ElseIf get the next Else or ElseIf
            // line. The second slot holds End If for If and End Select for Select, while a Goto
            // uses its two slots for its net For/Do and If counts.
            if ((currenttoken == Token.DO) || (currenttoken == Token.FOR) || (currenttoken == Token.SELECT) ||
                    (currenttoken == Token.CASE) || (currenttoken == Token.ELSEIF) || (currenttoken == Token.IF) || (currenttoken == Token.GOTO))
            {
                program.append('x');

                if ((currenttoken == Token.IF) || (currenttoken == Token.SELECT) || (currenttoken == Token.GOTO))
                    program.append('x');
            }

            parameter = false;

            // An unrecognised character stops the scan; fetchnextoken has already saved the error.
            if (currenttoken == Token.ERROR) return false;
            // A remark's text is skipped up to the line end, and only the CR after it is stored.
            if (currenttoken == Token.REM)
            {
                char chr;
                do
                    chr = source.charAt(++tokenptr);
                while (chr != '\n');
                nextptr = tokenptr;
                fetchnextoken();
                program.append((char) currenttoken.ordinal());
            }

            if (currenttoken != Token.CR)
            {
                // The header stores the Sub name as a literal and starts a fresh local map; names
                // that follow on the header line are parameters.
                if (currenttoken == Token.SUB)
                {
                    insub = true;
                    localvars = new java.util.HashMap();
                    fetchnextoken();
                    substart = tokenptr;
                    do
                        tokenptr++;
                    while ((source.charAt(tokenptr) != '\n') && (source.charAt(tokenptr) != '('));
                    length = tokenptr - substart;
                    subname = source.substring(substart, substart + length).toLowerCase().trim();
                    nextptr = tokenptr;
                    program.append(addliteral(subname));
                    currentsub = subname;
                    parameter = true;
                } else if (currenttoken == Token.VARIABLE)
                {
                    if (!addvariable(insub, parameter, program)) return false;
                } else if (currenttoken == Token.GOTO)
                {
                    // The label is stored as a length char followed by its text, since the label
                    // may not be defined yet; scanagain resolves it.
                    fetchnextoken();
                    String label = getvariable();
                    program.append((char) label.length());
                    program.append(label);
                    if (keywords.containsKey(label))
                    {
                        saveerror("Goto : keyword " + label + " cannot be used as label");
                        return false;
                    }
                    if (subptrs.containsKey(label))
                    {
                        saveerror("Goto : cannot use Sub name " + label + " as a label");
                        return false;
                    }
                } else if (currenttoken == Token.CALL)
                {
                    // A line that starts with a Sub name stores that name's literal index, which
                    // tokeniserliteral reads back in callstatement.
                    program.append(addliteral(subname));
                }
                if ((currenttoken != Token.CR) && (currenttoken != Token.ERROR))
                {
                    // Stores the remaining tokens of the line, up to its CR, one by one.
                    do
                    {
                        fetchnextoken();
                        program.append((char) currenttoken.ordinal());
                        if (currenttoken == Token.NUMBER)
                        {
                            numstr = source.substring(tokenptr, nextptr);
                            program.append(addliteral(numstr));
                        } else if (currenttoken == Token.STRING)
                        {
                            // The quotes are dropped, so the literal holds only the text between
                            // them.
                            str = source.substring(tokenptr + 1, nextptr - 1);
                            program.append(addliteral(str));
                        } else if (currenttoken == Token.VARIABLE)
                        {
                            if (!addvariable(insub, parameter, program)) return false;
                        } else if (currenttoken == Token.CALL)
                        {
                            program.append(addliteral(subname));
                        }
                    } while ((currenttoken != Token.CR) && (currenttoken != Token.ENDOFINPUT) && (currenttoken != Token.ERROR));
                }
            }

            // Steps past the CR onto the next line's number token.
            if (currenttoken == Token.CR)
            {
                fetchnextoken();
            }
        } while ((currenttoken != Token.ENDOFINPUT) && (currenttoken != Token.ERROR));

        if (currenttoken == Token.ENDOFINPUT)
        {
            // Appends a sentinel line numbered one past the last, holding a bare SUB token.
            // Running past the end reaches substatement, which ends the run at depth 0.
            program.append((char) (linenum + 1));
            program.append((char) Token.SUB.ordinal());
            success = scanagain(program);
            // source now holds the tokenised form, replacing the numbered text.
            source = program.toString();
        } else
        {
            source = program.toString();
            success = false;
        }
        return success;
    }

    /**
     * Walks statements by line number and writes each block statement's targets into its slots.
     * The first slot is two chars after the line's offset and the second is three chars after it;
     * for a Goto, the label's length comes next, followed by its text.
     */
    private boolean scanagain(StringBuilder program)
    {
        for (int i = 0; i < statements.size(); i++)
        {
            linenum = i;
            Token intoken = (Token) statements.get(i);
            if ((intoken == Token.DO) || (intoken == Token.FOR))
            {
                Token outtoken = Token.LOOP;
                if (intoken == Token.FOR) outtoken = Token.NEXT;
                // DO pairs only with LOOP and FOR only with NEXT. The target is the line after the
                // match, where a finished loop continues.
                int target = findmatchingtoken(intoken, outtoken, i, 1);
                int place = (int) lineptrs.get(i);
                program.replace(place + 2, place + 3, Character.toString((char) target));
                // A missing match fails the load; findmatchingtoken has already saved the error.
                if (target < 0) return false;
            }

            if ((intoken == Token.ELSEIF) || (intoken == Token.IF))
            {
                int[] elseline = new int[1];
                int[] endifline = new int[1];
                // An ElseIf stores only its next Else or ElseIf line; at run time it reaches End
                // If through the If frame.
                findelseline(i, elseline, endifline);
                int place = (int) lineptrs.get(i);
                program.replace(place + 2, place + 3, Character.toString((char) elseline[0]));
                if (intoken == Token.IF)
                    program.replace(place + 3, place + 4, Character.toString((char) endifline[0]));
            }

            if ((intoken == Token.SELECT) || (intoken == Token.CASE))
            {
                int[] caseline = new int[1];
                int[] endselectline = new int[1];
                // Each Case line gets the next Case after it, so it knows where to go when it does
                // not match.
                findcaseline(i, caseline, endselectline);
                int place = (int) lineptrs.get(i);
                program.replace(place + 2, place + 3, Character.toString((char) caseline[0]));
                if (intoken == Token.SELECT)
                    program.replace(place + 3, place + 4, Character.toString((char) endselectline[0]));
            }

            if (intoken == Token.GOTO)
            {
                int[] forstackptr = new int[1];
                int[] ifstackptr = new int[1];

                int place = (int) lineptrs.get(i);
                int strlen = program.charAt(place + 4);
                String label = program.substring(place + 5, place + 5 + strlen);
                // An illegal scope or an unknown label fails the load. Otherwise the net counts
                // are stored as chars, and a negative count becomes a large char value.
                if (!(checkgotoscope(i, label, forstackptr, ifstackptr))) return false;
                program.replace(place + 2, place + 3, Character.toString((char) forstackptr[0]));
                program.replace(place + 3, place + 4, Character.toString((char) ifstackptr[0]));
            }
        }
        return true;
    }

    private void findelseline(int linenum, int[] elseline, int[] endifline)
    {
        int stackptr = 0;
        elseline[0] = 0;
        endifline[0] = 0;
        for (int i = linenum + 1; i < statements.size(); i++)
        {
            if (Token.IF == statements.get(i)) stackptr++;
            if ((Token.ELSE == statements.get(i)) || (Token.ELSEIF == statements.get(i)))
                if ((elseline[0] == 0) && (stackptr == 0)) elseline[0] = i;
            if (Token.ENDIF == statements.get(i))
            {
                if (stackptr <= 0)
                {
                    endifline[0] = i;
                    break;
                }
                stackptr--;
            }
            if (Token.ENDSUB == statements.get(i)) break;
        }
    }

    private int findmatchingtoken(Token intoken, Token outtoken, int startline, int lineoffset)
    {
        int index = startline;
        int stackptr = -1;
        for (int i = index; i < statements.size(); i++)
        {
            if (intoken == statements.get(i)) stackptr++;
            if (outtoken == statements.get(i))
            {
                if (stackptr <= 0)
                {
                    if ((i + lineoffset) < statements.size())
                        return i + lineoffset;
                    else
                    {
                        saveerror("No program line to execute after " + outtoken);
                        return -1;
                    }
                } else
                    stackptr--;
            }
            if (Token.ENDSUB == statements.get(i)) break;
        }
        saveerror("Matching " + outtoken + " for " + intoken + " not found");
        return -1;
    }

    /**
     * Notes only the first Case after the Select or Case line and the first End Select; both stay
     * 0 when a Sub end comes first.
     */
    private void findcaseline(int linenum, int[] caseline, int[] endselectline)
    {
        caseline[0] = 0;
        endselectline[0] = 0;
        for (int i = linenum + 1; i < statements.size(); i++)
        {
            if (Token.CASE == statements.get(i))
                if (caseline[0] == 0) caseline[0] = i;
            if (Token.ENDSELECT == statements.get(i))
            {
                endselectline[0] = i;
                break;
            }
            if (Token.ENDSUB == statements.get(i)) break;
        }
    }

    /**
     * Walks the lines between the Goto and its label, counting For/Do and If/Select blocks opened
     * and closed. The jump is refused when the last boundary crossed enters a block, when more
     * blocks were entered than left, or when the walk meets a Sub boundary first. A forward jump
     * from inside a For to past its Next crosses a Next and is allowed; a forward jump across a
     * For line into its body is refused. The net counts come back in forstackptr[0] and
     * ifstackptr[0] for the Goto's slots. A Select pushes no If frame, so it counts for the
     * scope only.
     */
    private boolean checkgotoscope(int linenum, String label, int[] forstackptr, int[] ifstackptr)
    {
        int lastscopechange = 0;
        forstackptr[0] = 0;
        ifstackptr[0] = 0;

        Object labellinenum = labelptrs.get(label);
        if (labellinenum != null)
        {
            boolean insub = true;
            boolean scopeok = true;
            int scopeptr = 0;

            if ((int) labellinenum > linenum)
            {
                for (int i = linenum + 1; i < (int) labellinenum; i++)
                {
                    if ((statements.get(i) == Token.FOR) || (statements.get(i) == Token.DO))
                    {
                        forstackptr[0]++;
                        lastscopechange = 1;
                        scopeptr++;
                    } else if (statements.get(i) == Token.IF)
                    {
                        ifstackptr[0]++;
                        lastscopechange = 1;
                        scopeptr++;
                    } else if (statements.get(i) == Token.SELECT)
                    {
                        lastscopechange = 1;
                        scopeptr++;
                    } else if ((statements.get(i) == Token.NEXT) || (statements.get(i) == Token.LOOP))
                    {
                        forstackptr[0]--;
                        lastscopechange = -1;
                        scopeptr--;
                    } else if (statements.get(i) == Token.ENDIF)
                    {
                        ifstackptr[0]--;
                        lastscopechange = -1;
                        scopeptr--;
                    } else if (statements.get(i) == Token.ENDSELECT)
                    {
                        lastscopechange = -1;
                        scopeptr--;
                    } else if (statements.get(i) == Token.ENDSUB)
                    {
                        insub = false;
                        break;
                    }
                }

            } else
            {
                for (int i = linenum - 1; i > (int) labellinenum; i--)
                {
                    if ((statements.get(i) == Token.FOR) || (statements.get(i) == Token.DO))
                    {
                        forstackptr[0]--;
                        lastscopechange = -1;
                        scopeptr--;
                    } else if (statements.get(i) == Token.IF)
                    {
                        ifstackptr[0]--;
                        lastscopechange = -1;
                        scopeptr--;
                    } else if (statements.get(i) == Token.SELECT)
                    {
                        lastscopechange = -1;
                        scopeptr--;
                    } else if ((statements.get(i) == Token.NEXT) || (statements.get(i) == Token.LOOP))
                    {
                        forstackptr[0]++;
                        lastscopechange = 1;
                        scopeptr++;
                    } else if (statements.get(i) == Token.ENDIF)
                    {
                        ifstackptr[0]++;
                        lastscopechange = 1;
                        scopeptr++;
                    } else if (statements.get(i) == Token.ENDSELECT)
                    {
                        lastscopechange = 1;
                        scopeptr++;
                    } else if (statements.get(i) == Token.SUB)
                    {
                        insub = false;
                        break;
                    }
                }
            }

            // A backward example that is refused: a Goto at 10 to a label at 5 inside a loop whose
            // Next is at 8 crosses that Next last, which sets lastscopechange to 1.
            if ((lastscopechange == 1) || ((lastscopechange == -1) && (scopeptr > 0)))
            {
                scopeok = false;
            }
            if (insub)
            {
                if (!scopeok)
                {
                    saveerror("Goto : Label " + label + " is in illegal scope");
                    return false;
                }
            } else
            {
                saveerror("Goto : label " + label + " is outside Sub");
                return false;
            }
        } else
        {
            saveerror("Goto : label " + label + " not found");
            return false;
        }
        return true;
    }

    /**
     * Every error also ends the run, and only the first message since the last reset is kept.
     */
    private void saveerror(String msg)
    {
        ended = true;
        if (errorstring.equals("")) errorstring = msg;
    }

    /**
     * Runs one line per pass; Halt, AppClose or any saved error stops it before the next line.
     */
    private void runprogram()
    {
        while (!ended) executeline(false);
    }

    /**
     * Positions just before the line's number char, so getnexttoken reads it into
     * currenttokenvalue, where executeline takes the line number. An unknown line makes the map
     * return null, and unboxing null throws, which saves this error.
     */
    private void gotolinenum(int linenum)
    {
        try
        {
            int place = (int) lineptrs.get(linenum);
            tokenptr = place - 1;
            getnexttoken();
        } catch (Exception e)
        {
            saveerror("Goto : line number " + linenum + " not found");
        }
    }

    /**
     * Repositions to a saved token position; the char there becomes the current token, such as the
     * CR after a call's arguments.
     */
    private void gotoplace(int place)
    {
        tokenptr = place - 1;
        getnexttoken();
    }

    /**
     * currenttokenvalue must hold the line's number char, left there by the previous statement's
     * last getnexttoken or checktoken, or by a jump; getnexttoken then moves to the statement
     * token. infactor tells Return and End Sub not to step past the restored position while the
     * caller is still inside an expression or a Call.
     */
    private Token executeline(boolean infactor)
    {
        linenum = currenttokenvalue;
        getnexttoken();

        if (stepping) SteppedEvent();

        if (linenum == breakline) BreakEvent();

        return statement(infactor);
    }

    /**
     * Sizes every run-time table from StackDepth and the scan results, so it must follow a
     * successful scan. Arrays indexed by call depth have StackDepth + 1 entries, because index 0
     * is the main program. Call-frame arrays have StackDepth entries, where depth d uses index d -
     * 1. Every global starts as a one-element array holding "" with rank {1, 0, 0}.
     */
    private void initvars(String[] args)
    {
        selectvals = new String[MaxStackDepth + 1];
        endselectlines = new int[MaxStackDepth + 1];
        matchedcases = new boolean[MaxStackDepth + 1];
        forstack = new forstruct[MaxStackDepth + 1][MaxStackDepth + 1];
        ifstack = new ifstruct[MaxStackDepth + 1][MaxStackDepth + 1];
        ifstackptr = new int[MaxStackDepth + 1];
        forstackptr = new int[MaxStackDepth + 1];

        for (int i = 0; i <= MaxStackDepth; i++)
        {
            ifstackptr[i] = 0;
            forstackptr[i] = 0;
            for (int j = 0; j <= MaxStackDepth; j++)
            {
                ifstack[i][j] = new ifstruct();
                forstack[i][j] = new forstruct();
            }
        }

        callstack = new int[MaxStackDepth];
        localsstack = new java.util.HashMap[MaxStackDepth];
        // Each frame has room for the largest number of locals any Sub uses.
        locals = new String[MaxStackDepth][maxlocals];
        parameters = new java.util.ArrayList[MaxStackDepth];
        for (int i = 0; i < MaxStackDepth; i++)
            parameters[i] = new java.util.ArrayList();

        globals = new String[globalvars.size()][];
        globalsrank = new int[globalvars.size()][];
        for (int i = 0; i < globalvars.size(); i++)
        {
            globals[i] = new String[]{""};
            globalsrank[i] = new int[]{1, 0, 0};
        }

        numformatter = new java.text.DecimalFormat();
        dateformat = "MM/dd/yyyy";
        dateformatter = new SimpleDateFormat(dateformat);
        timeformat = "HH:mm";
        timeformatter = new SimpleDateFormat(timeformat);

        // The arguments array becomes global 0, which scanprogram reserves for args, with its rank.
        if (args.length > 0)
        {
            globals[0] = args;
            globalsrank[0] = new int[]{args.length, 0, 0};
        }
        callstackptr = 0;
        localsptr = 0;
        // Points back at the number char of the first line.
        tokendispatcherinit();

        errorstring = "";
        subjectstring = "";
        messagestring = "";
        ended = false;
    }

    private String getvariable(int[] varref)
    {
        // Returns the value of a global (possibly indexed) or local variable.
        int index;
        String value;
        int[] dims;

        if (varref[1] < 0)
        {
            dims = globalsrank[varref[0]];
            if (varref[3] != 0)
            {
                if ((varref[2] >= dims[0]) || (dims[1] > 0 && varref[3] >= dims[1]) || (dims[2] > 0 && varref[4] >= dims[2]))
                    saveerror("Index was outside the bounds of the array.");
            }
            // The flat position of element (i, j, k) is d0 * (d1 * i + j) + k, with the last index
            // varying fastest. For example, Dim a(2, 3, 4) stores rank {4, 3, 2}, so a(1, 2, 3) is
            // 4 * (3 * 1 + 2) + 3 = 23, the last of 24 elements. With a single index, the position
            // is the index itself.
            index = dims[0] * (dims[1] * varref[4] + varref[3]) + varref[2];
            value = globals[varref[0]][index];
        } else
        {
            // A local reads from the frame localsptr points at, which is the caller's frame while
            // call arguments are evaluated.
            value = locals[localsptr - 1][varref[0]];
        }
        return value;
    }

    /**
     * Uses the same addressing as getvariable, but writes instead of reading.
     */
    private void setvariable(int[] varref, String value)
    {
        int index;
        int[] dims;

        if (varref[1] < 0)
        {
            dims = globalsrank[varref[0]];
            if (varref[3] != 0)
            {
                if ((varref[2] >= dims[0]) || (dims[1] > 0 && varref[3] >= dims[1]) || (dims[2] > 0 && varref[4] >= dims[2]))
                    saveerror("Index was outside the bounds of the array.");
            }
            index = dims[0] * (dims[1] * varref[4] + varref[3]) + varref[2];
            globals[varref[0]][index] = value;
        } else
        {
            locals[localsptr - 1][varref[0]] = value;
        }
    }

    /**
     * Drops a trailing ".0" so whole numbers print as integers: 3.0 gives "3" and 2.5 stays "2.5".
     * 1.0E7 keeps its exponent form because it does not end in ".0". Because = compares texts,
     * this single form is what makes 2 = 2.0 true.
     */
    private String DoubleDotToString(double value)
    {
        String s = Double.toString(value);
        if ((s.length() > 2) && (s.charAt(s.length() - 2) == '.') && (s.charAt(s.length() - 1) == '0'))
            s = s.substring(0, s.length() - 2);
        return s;
    }

    private String factor()
    {
        // Evaluates a single operand: a literal, constant, variable, function or sub call.
        String result, str, other, highstr, sub, p;
        //noinspection unused
        int left, right, i;

        // Each case leaves the token after the operand as current, which is what power and the
        // operator levels above it test next.
        switch (currenttoken)
        {

            case NOW:
                // Milliseconds since the epoch, the tick unit that all date and time functions
                // take.
                result = Long.toString(java.util.Calendar.getInstance().getTimeInMillis());
                getnexttoken();
                break;

            case CTICKSPERDAY:
                // 24 × 3,600,000 milliseconds.
                result = DoubleDotToString(86400000.0d);
                getnexttoken();
                break;
            case CTICKSPERHOUR:
                result = DoubleDotToString(3600000.0d);
                getnexttoken();
                break;
            case CTICKSPERMINUTE:
                result = DoubleDotToString(60000.0d);
                getnexttoken();
                break;
            case CTICKSPERSECOND:
                result = DoubleDotToString(1000.0d);
                getnexttoken();
                break;

            case VERSION:
                result = DoubleDotToString(version);
                getnexttoken();
                break;

            case STRING:
                // The STRING token is followed by its literal index.
                result = tokeniserliteral();
                getnexttoken();
                break;

            case NUMBER:
                // Reformatting through DoubleDotToString gives 5.0 and 5 the same text, "5".
                result = DoubleDotToString(tokenisernum());
                getnexttoken();
                break;

            case TRUE:
                result = "true";
                getnexttoken();
                break;

            case FALSE:
                result = "false";
                getnexttoken();
                break;

            case CPI:
                result = DoubleDotToString(Math.PI);
                getnexttoken();
                break;

            case CE:
                result = DoubleDotToString(Math.E);
                getnexttoken();
                break;

            case CRLF:
                result = "\n";
                getnexttoken();
                break;

            case CTAB:
                result = "\t";
                getnexttoken();
                break;

            case CASESENSITIVE:
                // Values for StrCompare's flag: 0 compares with case, and anything else ignores
                // case.
                result = "0";
                getnexttoken();
                break;

            case CASEUNSENSITIVE:
                result = "1";
                getnexttoken();
                break;

            // A parenthesised expression starts again at the lowest precedence.
            case LEFTPAREN:
                getnexttoken();
                result = expression();
                checktoken(Token.RIGHTPAREN, "Expression");
                break;

            // Runs the called Sub line by line until it returns from the depth i of the call, then
            // takes returnval. As in Call, only its own lines run with infactor true. If a Halt or
            // an error sets ended, the expression gives "".
            case CALL:
                callstatement(false);
                i = callstackptr;
                do
                {
                    if (ended)
                    {
                        return "";
                    }
                    executeline(callstackptr == i);
                } while (callstackptr >= i);
                result = returnval;
                break;

            case CALLSUB:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "CallSub");
                // CallSub takes the Sub name from an expression, so the Sub can be chosen at run
                // time; callstatement(true) then reads any arguments after a comma, as in
                // CallSub("area", w, h).
                subname = expression().toLowerCase();
                callstatement(true);
                i = callstackptr;
                do
                {
                    if (ended)
                    {
                        return "";
                    }
                    executeline(callstackptr == i);
                } while (callstackptr >= i);
                result = returnval;
                break;

            case SUBSTRING:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "SubString");
                str = expression();
                checktoken(Token.COMMA, "SubString");
                other = expression();
                checktoken(Token.COMMA, "SubString");
                highstr = expression();
                checktoken(Token.RIGHTPAREN, "SubString");
                // The third argument is a length, not an end index: SubString("abcdef", 1, 3)
                // gives "bcd".
                left = (int) Double.parseDouble(other);
                right = (int) Double.parseDouble(highstr);
                result = str.substring(left, left + right);
                break;

            case VARIABLE:
            case GETA:
            case GETR:
            case GETG:
            case GETB:
            default:
                // GetA, GetR, GetG and GetB each extract one 0 to 255 channel of an integer colour
                // through android.graphics.Color.
                if (currenttoken == Token.GETA)
                {
                    getnexttoken();
                    checktoken(Token.LEFTPAREN, "GetA");
                    result = expression();
                    checktoken(Token.RIGHTPAREN, "GetA");
                    result = Integer.toString(Color.alpha((int) Double.parseDouble(result)));
                } else if (currenttoken == Token.GETR)
                {
                    getnexttoken();
                    checktoken(Token.LEFTPAREN, "GetR");
                    result = expression();
                    checktoken(Token.RIGHTPAREN, "GetR");
                    result = Integer.toString(Color.red((int) Double.parseDouble(result)));
                } else if (currenttoken == Token.GETG)
                {
                    getnexttoken();
                    checktoken(Token.LEFTPAREN, "GetG");
                    result = expression();
                    checktoken(Token.RIGHTPAREN, "GetG");
                    result = Integer.toString(Color.green((int) Double.parseDouble(result)));
                } else if (currenttoken == Token.GETB)
                {
                    getnexttoken();
                    checktoken(Token.LEFTPAREN, "GetB");
                    result = expression();
                    checktoken(Token.RIGHTPAREN, "GetB");
                    result = Integer.toString(Color.blue((int) Double.parseDouble(result)));
                } else if (currenttoken == Token.ARGB)
                {
                    getnexttoken();
                    checktoken(Token.LEFTPAREN, "ARGB");
                    result = expression();
                    checktoken(Token.COMMA, "ARGB");
                    other = expression();
                    checktoken(Token.COMMA, "ARGB");
                    highstr = expression();
                    checktoken(Token.COMMA, "ARGB");
                    str = expression();
                    checktoken(Token.RIGHTPAREN, "ARGB");
                    result =
                            Integer.toString(Color.argb((int) Double.parseDouble(result), (int) Double.parseDouble(other), (int) Double
                                    .parseDouble(highstr), (int) Double.parseDouble(str)));
                } else
                {
                    // Any other token is read as a variable; if it is not a variable, the
                    // following checktoken saves an error.
                    int[] variable = tokeniservariable();
                    result = getvariable(variable);
                    checktoken(Token.VARIABLE, "Variable");
                }
                break;

            case GETITEM:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "GetItem");
                result = expression();
                checktoken(Token.COMMA, "GetItem");
                other = expression();
                checktoken(Token.RIGHTPAREN, "GetItem");
                // GetItem names the array with a string expression, as in GetItem("a", 2), and the
                // index addresses the flat storage.
                result = globals[(Integer) globalvars.get(result)][(int) Double.parseDouble(other)];
                break;

            case GETRANK:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "GetRank");
                final String globalname = expression();
                checktoken(Token.RIGHTPAREN, "GetRank");
                final int[] ranks = globalsrank[(Integer) globalvars.get(globalname)];
                // Rank is 3 when the third size is set, 2 when only the second is, and 1
                // otherwise.
                if (ranks[2] != 0)
                    result = "3";
                else if (ranks[1] != 0)
                    result = "2";
                else result = "1";
                break;

            case GETLEN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "GetLen");
                final String globalname2 = expression();
                String sindex = "1";
                if (currenttoken == Token.COMMA)
                {
                    getnexttoken();
                    sindex = expression();
                }
                checktoken(Token.RIGHTPAREN, "GetLen");
                final int[] ranks2 = globalsrank[(Integer) globalvars.get(globalname2)];
                final int index = (int) Double.parseDouble(sindex)-1;
                int[] dims;
                // Maps the 1-based dimension to a rank slot so dimensions count in Dim order. For
                // example, Dim a(2, 3) stores {3, 2, 0}, so GetLen("a", 1) reads slot 1 and gives
                // 2, and GetLen("a", 2) reads slot 0 and gives 3.
                dims = new int[]{0, 2, 1}; if (ranks2[2] != 0) dims = new int[]{2, 1, 0}; else if (ranks2[1] != 0) dims = new int[]{1, 0, 2};
                result = Integer.toString(ranks2[dims[index]]);
                break;

            case GETTOTALLEN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "GetTotalLen");
                str = expression();
                checktoken(Token.RIGHTPAREN, "GetTotalLen");
                // Total element count of the flat storage.
                i = globals[(Integer) globalvars.get(str)].length;
                result = DoubleDotToString(i);
                break;

            case ARRAYLEN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "ArrayLen");
                // ArrayLen names the array directly as a variable, where GetLen takes a string,
                // but the rank-slot mapping is the same.
                final int[] lenref = tokeniservariable();
                getnexttoken();
                result = "1";
                if (currenttoken == Token.COMMA)
                {
                    getnexttoken();
                    result = expression();
                }
                checktoken(Token.RIGHTPAREN, "ArrayLen");
                final int dimindex = (int) Double.parseDouble(result) - 1;
                int[] lenlookup = new int[]{0, 2, 1};
                if (globalsrank[lenref[0]][2] != 0) lenlookup = new int[]{2, 1, 0};
                else if (globalsrank[lenref[0]][1] != 0) lenlookup = new int[]{1, 0, 2};
                result = Integer.toString(globalsrank[lenref[0]][lenlookup[dimindex]]);
                break;

            case ARRAYTOTALLEN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "ArrayTotalLen");
                final int[] totalref = tokeniservariable();
                getnexttoken();
                checktoken(Token.RIGHTPAREN, "ArrayTotalLen");
                result = Integer.toString(globals[totalref[0]].length);
                break;

            case ARRAYRANK:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "ArrayRank");
                final int[] rankref = tokeniservariable();
                getnexttoken();
                checktoken(Token.RIGHTPAREN, "ArrayRank");
                final int[] arrayranks = globalsrank[rankref[0]];
                if (arrayranks[2] != 0)
                    result = "3";
                else if (arrayranks[1] != 0)
                    result = "2";
                else result = "1";
                break;

            case CALLHOSTSUB:
            case CALLHOSTGUISUB:
                Token token = currenttoken;
                getnexttoken();
                checktoken(Token.LEFTPAREN, "CallHostSub");
                sub = expression();
                ArrayList alcallhostsubparams = new ArrayList();
                while (currenttoken == Token.COMMA)
                {
                    getnexttoken();
                    p = expression();
                    alcallhostsubparams.add(p);
                }

                // Steps over the closing parenthesis.
                getnexttoken();

                // CallHostGuiSub asks for the call on the GUI thread; from any other thread it
                // gives "".
                result = callhostsub(sub, alcallhostsubparams.toArray(), token == Token.CALLHOSTGUISUB);
                break;

            case CCYAN:
                result = "-16711681";
                getnexttoken();
                break;

            case CGOLD:
                result = "-10496";
                getnexttoken();
                break;

            case CPINK:
                result = "-15410";
                getnexttoken();
                break;

            case CRED:
                result = "-65536";
                getnexttoken();
                break;

            case CORANGE:
                result = "-23040";
                getnexttoken();
                break;

            case CYELLOW:
                result = "-256";
                getnexttoken();
                break;

            case CGRAY:
                result = "-8093052";
                getnexttoken();
                break;

            case CBROWN:
                result = "-5953495";
                getnexttoken();
                break;

            case CPURPLE:
                result = "-8126332";
                getnexttoken();
                break;

            case CGREEN:
                result = "-16743936";
                getnexttoken();
                break;

            case CWHITE:
                result = "-1";
                getnexttoken();
                break;

            case CBLACK:
                result = "-16777216";
                getnexttoken();
                break;

            case CBLUE:
                result = "-16776961";
                getnexttoken();
                break;

            case CBEIGE:
                result = "-526370";
                getnexttoken();
                break;

            case CSILVER:
                result = "-3750970";
                getnexttoken();
                break;

            case PLUS:
                // A leading sign yields 0 and leaves the sign as the current token, so addsubtract
                // reads -x as 0 - x. For example, -2 ^ 2 gives 0 - 4 = -4.
                result = "0";
                break;

            case MINUS:
                result = "0";
                break;

            case SIN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Sin");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Sin");
                result = DoubleDotToString(Math.sin(Double.parseDouble(result)));
                break;

            case COS:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Cos");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Cos");
                result = DoubleDotToString(Math.cos(Double.parseDouble(result)));
                break;

            case TAN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Tan");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Tan");
                result = DoubleDotToString(Math.tan(Double.parseDouble(result)));
                break;

            case ACOS:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Acos");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Acos");
                result = DoubleDotToString(Math.acos(Double.parseDouble(result)));
                break;

            case ASIN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Asin");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Asin");
                result = DoubleDotToString(Math.asin(Double.parseDouble(result)));
                break;

            case ATAN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Atan");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Atan");
                result = DoubleDotToString(Math.atan(Double.parseDouble(result)));
                break;

            case SQRT:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Sqrt");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Sqrt");
                result = DoubleDotToString(Math.sqrt(Double.parseDouble(result)));
                break;

            case INT:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Int");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Int");
                // Uses floor, so Int(-1.5) gives -2.
                result = DoubleDotToString(Math.floor(Double.parseDouble(result)));
                break;

            case NOT:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Not");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Not");
                // Anything other than "true" counts as false, so Not("yes") gives "true".
                if (result.equals("true"))
                    result = "false";
                else
                    result = "true";
                break;

            case RND:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Rnd");
                result = expression();
                checktoken(Token.COMMA, "Rnd");
                highstr = expression();
                checktoken(Token.RIGHTPAREN, "Rnd");
                // Both bounds are truncated to int, and the result is a real number from the low
                // bound up to but not including the high bound, so Rnd(1, 7) lies in [1, 7).
                left = (int) Double.parseDouble(result);
                right = (int) Double.parseDouble(highstr);
                result = DoubleDotToString(left + random.nextDouble() * (right - left));
                break;

            case ABS:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Abs");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Abs");
                result = DoubleDotToString(Math.abs(Double.parseDouble(result)));
                break;

            case MAX:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Max");
                result = expression();
                checktoken(Token.COMMA, "Max");
                other = expression();
                checktoken(Token.RIGHTPAREN, "Max");
                result = DoubleDotToString(Math.max(Double.parseDouble(result), Double.parseDouble(other)));
                break;

            case MIN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Min");
                result = expression();
                checktoken(Token.COMMA, "Min");
                other = expression();
                checktoken(Token.RIGHTPAREN, "Min");
                result = DoubleDotToString(Math.min(Double.parseDouble(result), Double.parseDouble(other)));
                break;

            case LN:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Ln");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Ln");
                result = DoubleDotToString(Math.log(Double.parseDouble(result)));
                break;

            case LOG:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Log");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Log");
                result = DoubleDotToString(Math.log10(Double.parseDouble(result)));
                break;

            case ROUND:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Round");
                result = expression();
                sindex = "0";
                if (currenttoken == Token.COMMA)
                {
                    getnexttoken();
                    sindex = expression();
                }
                checktoken(Token.RIGHTPAREN, "Round");
                i = (int) Double.parseDouble(sindex);
                // Builds a pattern with one optional digit per decimal place: Round(x, 2) uses
                // "#.##", and no places gives "#". DecimalFormat rounds half-even by default, so
                // Round(2.5) gives "2".
                p = "#";
                if (i > 0)
                {
                    p += ".";
                    for (int j = 0; j < i; j++)
                        p += "#";
                }
                numformatter.applyPattern(p);
                result = numformatter.format(Double.parseDouble(result));
                break;

            case DATE:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Date");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Date");
                // Ticks are truncated to a long and formatted with the current DateFormat pattern,
                // which is MM/dd/yyyy until changed.
                Date date = new Date((long) Double.parseDouble(result));
                result = dateformatter.format(date);
                break;

            case DATEMONTH:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "DateMonth");
                result = expression();
                checktoken(Token.RIGHTPAREN, "DateMonth");
                Date date2 = new Date((long) Double.parseDouble(result));
                calendar.setTime(date2);
                // Calendar months count from 0, so 1 is added to make January 1.
                result = Integer.toString(calendar.get(Calendar.MONTH) + 1);
                break;

            case DATEADD:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "DateAdd");
                result = expression();
                checktoken(Token.COMMA, "DateAdd");
                other = expression();
                checktoken(Token.COMMA, "DateAdd");
                highstr = expression();
                checktoken(Token.COMMA, "DateAdd");
                str = expression();
                checktoken(Token.RIGHTPAREN, "DateAdd");
                Date date3 = new Date((long) Double.parseDouble(result));
                calendar.setTime(date3);
                // Adds years, months and days in that order, each through Calendar.add, which
                // carries overflow into larger fields.
                calendar.add(Calendar.YEAR, (int) Double.parseDouble(other));
                calendar.add(Calendar.MONTH, (int) Double.parseDouble(highstr));
                calendar.add(Calendar.DATE, (int) Double.parseDouble(str));
                result = Long.toString(calendar.getTime().getTime());
                break;

            case DATEDAY:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "DateDay");
                result = expression();
                checktoken(Token.RIGHTPAREN, "DateDay");
                Date date4 = new Date((long) Double.parseDouble(result));
                calendar.setTime(date4);
                result = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                break;

            case DATEDAYOFWEEK:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "DateDayOfWeek");
                result = expression();
                checktoken(Token.RIGHTPAREN, "DateDayOfWeek");
                Date date5 = new Date((long) Double.parseDouble(result));
                calendar.setTime(date5);
                // Calendar numbers Sunday as 1 and Saturday as 7.
                result = Integer.toString(calendar.get(Calendar.DAY_OF_WEEK));
                break;

            case DATEDAYOFYEAR:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "DateDayOfYear");
                result = expression();
                checktoken(Token.RIGHTPAREN, "DateDayOfYear");
                Date date6 = new Date((long) Double.parseDouble(result));
                calendar.setTime(date6);
                result = Integer.toString(calendar.get(Calendar.DAY_OF_YEAR));
                break;

            case DATEPARSE:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "DateParse");
                result = expression();
                checktoken(Token.RIGHTPAREN, "DateParse");
                try
                {
                    // Text that does not fit the pattern throws, and the catch in Run or Call ends
                    // the run.
                    date = dateformatter.parse(result);
                } catch (ParseException e)
                {
                    throw new RuntimeException(e);
                }
                result = Long.toString(date.getTime());
                break;

            case DATEYEAR:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "DateYear");
                result = expression();
                checktoken(Token.RIGHTPAREN, "DateYear");
                Date date7 = new Date((long) Double.parseDouble(result));
                calendar.setTime(date7);
                result = Integer.toString(calendar.get(Calendar.YEAR));
                break;

            case TIME:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Time");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Time");
                Date time = new Date((long) Double.parseDouble(result));
                result = timeformatter.format(time);
                break;

            case TIMEHOUR:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "TimeHour");
                result = expression();
                checktoken(Token.RIGHTPAREN, "TimeHour");
                Date time2 = new Date((long) Double.parseDouble(result));
                calendar.setTime(time2);
                result = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
                break;

            case TIMEMINUTE:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "TimeMinute");
                result = expression();
                checktoken(Token.RIGHTPAREN, "TimeMinute");
                Date time3 = new Date((long) Double.parseDouble(result));
                calendar.setTime(time3);
                result = Integer.toString(calendar.get(Calendar.MINUTE));
                break;

            case TIMESECOND:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "TimeSecond");
                result = expression();
                checktoken(Token.RIGHTPAREN, "TimeSecond");
                Date time4 = new Date((long) Double.parseDouble(result));
                calendar.setTime(time4);
                result = Integer.toString(calendar.get(Calendar.SECOND));
                break;

            case TIMEADD:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "TimeAdd");
                result = expression();
                checktoken(Token.COMMA, "TimeAdd");
                other = expression();
                checktoken(Token.COMMA, "TimeAdd");
                highstr = expression();
                checktoken(Token.COMMA, "TimeAdd");
                str = expression();
                checktoken(Token.RIGHTPAREN, "TimeAdd");
                Date time5 = new Date((long) Double.parseDouble(result));
                calendar.setTime(time5);
                // Adds hours, minutes and seconds in that order, each through Calendar.add.
                calendar.add(Calendar.HOUR_OF_DAY, (int) Double.parseDouble(other));
                calendar.add(Calendar.MINUTE, (int) Double.parseDouble(highstr));
                calendar.add(Calendar.SECOND, (int) Double.parseDouble(str));
                result = Long.toString(calendar.getTime().getTime());
                break;

            case TIMEPARSE:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "TimeParse");
                result = expression();
                checktoken(Token.RIGHTPAREN, "TimeParse");
                try
                {
                    time = timeformatter.parse(result);
                } catch (ParseException e)
                {
                    throw new RuntimeException(e);
                }
                result = Long.toString(time.getTime());
                break;

            case ASC:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Asc");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Asc");
                // Gives the code of the first character; an empty string throws and ends the run.
                result = Integer.toString(result.charAt(0));
                break;

            case CHR:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Chr");
                result = expression();
                checktoken(Token.RIGHTPAREN, "Chr");
                result = Character.toString((char) (int) Double.parseDouble(result));
                break;

            case ISDIGIT:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "IsDigit");
                result = expression();
                checktoken(Token.RIGHTPAREN, "IsDigit");
                result = Boolean.toString(Character.isDigit(result.charAt(0))).toLowerCase();
                break;

            case ISNUMBER:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "IsNumber");
                result = expression();
                checktoken(Token.RIGHTPAREN, "IsNumber");
                // Tests the first character with Character.isDigit, as IsDigit does.
                result = Boolean.toString(Character.isDigit(result.charAt(0))).toLowerCase();
                break;

            case ISLETTER:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "IsLetter");
                result = expression();
                checktoken(Token.RIGHTPAREN, "IsLetter");
                result = Boolean.toString(Character.isLetter(result.charAt(0))).toLowerCase();
                break;

            case ISPUNC:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "IsPunc");
                result = expression();
                checktoken(Token.RIGHTPAREN, "IsPunc");
                char c = result.charAt(0);
                // Only these seven characters count as punctuation.
                if ((c == '\'') //
                        || (c == ',') //
                        || (c == '.') //
                        || (c == ':') //
                        || (c == ';') //
                        || (c == '!') //
                        || (c == '?') //
                        )
                    result = "true";
                else
                    result = "false";
                break;

            case STRAT:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrAt");
                result = expression();
                checktoken(Token.COMMA, "StrAt");
                other = expression();
                checktoken(Token.RIGHTPAREN, "StrAt");
                // The index is 0-based.
                result = Character.toString(result.charAt((int) Double.parseDouble(other)));
                break;

            case STRLENGTH:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrLength");
                result = expression();
                checktoken(Token.RIGHTPAREN, "StrLength");
                result = Integer.toString(result.length());
                break;

            case FORMAT:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "Format");
                result = expression();
                checktoken(Token.COMMA, "Format");
                other = expression();
                checktoken(Token.RIGHTPAREN, "Format");
                // The second argument is a DecimalFormat pattern, such as "0.00".
                numformatter.applyPattern(other);
                result = numformatter.format(Double.parseDouble(result));
                break;

            case STRCOMPARE:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrCompare");
                result = expression();
                checktoken(Token.COMMA, "StrCompare");
                other = expression();
                String flag = "1";
                if (currenttoken == Token.COMMA)
                {
                    getnexttoken();
                    flag = expression();
                }
                checktoken(Token.RIGHTPAREN, "StrCompare");
                // The flag defaults to 1, which ignores case; StrCompare(a, b, cCaseSensitive)
                // passes 0. The result is Java's compareTo value, which is negative, zero or
                // positive, not just -1, 0 or 1.
                if (Double.parseDouble(flag) == 0)
                    result = Integer.toString(result.compareTo(other));
                else
                    result = Integer.toString(result.compareToIgnoreCase(other));
                break;

            case STRINDEXOF:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrIndexOf");
                result = expression();
                checktoken(Token.COMMA, "StrIndexOf");
                other = expression();
                checktoken(Token.COMMA, "StrIndexOf");
                highstr = expression();
                checktoken(Token.RIGHTPAREN, "StrIndexOf");
                // Searches from the given index and gives -1 when the text is absent.
                result = Integer.toString(result.indexOf(other, (int) Double.parseDouble(highstr)));
                break;

            case STRINSERT:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrInsert");
                result = expression();
                checktoken(Token.COMMA, "StrInsert");
                other = expression();
                checktoken(Token.COMMA, "StrInsert");
                highstr = expression();
                checktoken(Token.RIGHTPAREN, "StrInsert");
                // Inserts at a 0-based position: StrInsert("abc", 1, "X") gives "aXbc".
                result = result.substring(0, (int) Double.parseDouble(other)) + highstr + result.substring((int) Double.parseDouble(other));
                break;

            case STRREMOVE:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrRemove");
                result = expression();
                checktoken(Token.COMMA, "StrRemove");
                other = expression();
                checktoken(Token.COMMA, "StrRemove");
                highstr = expression();
                checktoken(Token.RIGHTPAREN, "StrRemove");
                // The arguments are a start and a count: StrRemove("abcdef", 1, 2) gives "adef".
                result =
                        result.substring(0, (int) Double.parseDouble(other)) +
                                result.substring((int) Double.parseDouble(other) + (int) Double.parseDouble(highstr));
                break;

            case STRREPLACE:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrReplace");
                result = expression();
                checktoken(Token.COMMA, "StrReplace");
                other = expression();
                checktoken(Token.COMMA, "StrReplace");
                highstr = expression();
                checktoken(Token.RIGHTPAREN, "StrReplace");
                // Replaces every occurrence of the literal text; the text is not a pattern.
                result = result.replace(other, highstr);
                break;

            case STRTOLOWER:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrToLower");
                result = expression();
                checktoken(Token.RIGHTPAREN, "StrToLower");
                result = result.toLowerCase();
                break;

            case STRTOUPPER:
                getnexttoken();
                checktoken(Token.LEFTPAREN, "StrToUpper");
                result = expression();
                checktoken(Token.RIGHTPAREN, "StrToUpper");
                result = result.toUpperCase();
                break;
        }
        return result;
    }

    private String power()
    {
        // Evaluates factors joined by ^.
        Token token;
        String f1, f2;

        f1 = factor();
        token = currenttoken;
        // Evaluates in a loop, so 2 ^ 3 ^ 2 runs left to right as (2 ^ 3) ^ 2 = 64.
        while (token == Token.POWER)
        {
            getnexttoken();
            f2 = factor();
            f1 = DoubleDotToString(Math.pow(Double.parseDouble(f1), Double.parseDouble(f2)));
            token = currenttoken;
        }
        return f1;
    }

    private String multiplydivide()
    {
        // Evaluates multiplication, division and modulo.
        Token token;
        String f1, f2;

        f1 = power();
        token = currenttoken;
        // These operators share one level and run left to right, so 12 / 3 * 2 gives 8. Mod uses
        // Java's %, which keeps the dividend's sign, so -7 Mod 3 gives -1.
        while ((token == Token.TIMES) || (token == Token.DIVIDE) || (token == Token.MOD))
        {
            getnexttoken();
            f2 = power();
            switch (token)
            {
                case TIMES:
                    f1 = DoubleDotToString(Double.parseDouble(f1) * Double.parseDouble(f2));
                    break;
                case DIVIDE:
                    // Division is floating point: 7 / 2 gives "3.5", and dividing by zero gives
                    // "Infinity".
                    f1 = DoubleDotToString(Double.parseDouble(f1) / Double.parseDouble(f2));
                    break;
                case MOD:
                    f1 = DoubleDotToString(Double.parseDouble(f1) % Double.parseDouble(f2));
                    break;
            }
            token = currenttoken;
        }
        return f1;
    }

    private String addsubtract()
    {
        // Evaluates addition, subtraction, string append and bitwise operations.
        Token token;
        String t1, t2;

        t1 = multiplydivide();
        token = currenttoken;
        // BitAnd, BitOr and BitXor share this level with + and -, truncating both sides to int. &
        // joins the texts unchanged, so 1 & 2 gives "12" while 1 + 2 gives "3".
        while ((token == Token.PLUS) || (token == Token.APPEND) || (token == Token.MINUS) || //
                (token == Token.BITAND) || (token == Token.BITOR) || (token == Token.BITXOR))
        {
            getnexttoken();
            t2 = multiplydivide();
            switch (token)
            {
                case PLUS:
                    t1 = DoubleDotToString(Double.parseDouble(t1) + Double.parseDouble(t2));
                    break;
                case BITAND:
                    t1 = DoubleDotToString((int) Double.parseDouble(t1) & (int) Double.parseDouble(t2));
                    break;
                case BITOR:
                    t1 = DoubleDotToString((int) Double.parseDouble(t1) | (int) Double.parseDouble(t2));
                    break;
                case BITXOR:
                    t1 = DoubleDotToString((int) Double.parseDouble(t1) ^ (int) Double.parseDouble(t2));
                    break;
                case MINUS:
                    t1 = DoubleDotToString(Double.parseDouble(t1) - Double.parseDouble(t2));
                    break;
                case APPEND:
                    t1 += t2;
                    break;
            }
            token = currenttoken;
        }
        return t1;
    }

    private String comparison()
    {
        // Evaluates comparisons, giving "true" or "false".
        Token token;
        String r1, r2;

        r1 = addsubtract();
        token = currenttoken;
        while ((token == Token.LT) || (token == Token.GT) || (token == Token.EQ) || (token == Token.NE) || (token == Token.LE) ||
                (token == Token.GE))
        {
            getnexttoken();
            r2 = addsubtract();
            switch (token)
            {
                // <, >, <= and >= compare as numbers, so both sides must parse as numbers.
                case LT:
                    if (Double.parseDouble(r1) < Double.parseDouble(r2))
                        r1 = "true";
                    else
                        r1 = "false";
                    break;
                case GT:
                    if (Double.parseDouble(r1) > Double.parseDouble(r2))
                        r1 = "true";
                    else
                        r1 = "false";
                    break;
                // = and <> compare texts, which works for numbers because DoubleDotToString gives
                // each value one form: 2 = 2.0 is true, but "02" = 2 is false.
                case EQ:
                    if (r1.equals(r2))
                        r1 = "true";
                    else
                        r1 = "false";
                    break;
                case LE:
                    if (Double.parseDouble(r1) <= Double.parseDouble(r2))
                        r1 = "true";
                    else
                        r1 = "false";
                    break;
                case GE:
                    if (Double.parseDouble(r1) >= Double.parseDouble(r2))
                        r1 = "true";
                    else
                        r1 = "false";
                    break;
                case NE:
                    if (r1.equals(r2))
                        r1 = "false";
                    else
                        r1 = "true";
                    break;
            }
            token = currenttoken;
        }
        return r1;
    }

    private String expression()
    {
        // Evaluates comparisons joined by And / Or.
        Token token;
        String r1, r2;

        r1 = comparison();
        token = currenttoken;
        // And and Or evaluate both sides and treat anything other than "true" as false. They chain
        // left to right at one level, so a Or b And c is (a Or b) And c.
        while ((token == Token.AND) || (token == Token.OR))
        {
            getnexttoken();
            r2 = comparison();
            switch (token)
            {
                case AND:
                    if (r1.equals("true") && r2.equals("true"))
                        r1 = "true";
                    else
                        r1 = "false";
                    break;
                case OR:
                    if (r1.equals("true") || r2.equals("true"))
                        r1 = "true";
                    else
                        r1 = "false";
                    break;
            }
            token = currenttoken;
        }
        return r1;
    }

    private Token statement(boolean infactor)
    {
        // Executes one statement; an End Sub is reported as RETURN.
        Token token = currenttoken;
        switch (currenttoken)
        {

            case CR:
                getnexttoken();
                break;

            case REM:
                remstatement();
                break;

            case APPCLOSE:
                appclosestatement();
                break;

            case SLEEP:
                sleepstatement();
                break;

            // Consumes Let, then falls through to the assignment.
            case LET:
                checktoken(Token.LET, "Let");

            case VARIABLE:
                letstatement();
                break;

            case DIM:
                dimstatement();
                break;

            case ARRAY:
                arraystatement();
                break;

            case ARRAYCOPY:
                arraycopystatement();
                break;

            case FOR:
                forstatement();
                break;

            case NEXT:
                nextstatement();
                break;

            case DO:
                dostatement();
                break;

            case LOOP:
                loopstatement();
                break;

            case EXIT:
                exitstatement();
                break;

            case GOTO:
                gotostatement();
                break;

            case IF:
                ifstatement();
                break;

            case ELSE:
                elsestatement();
                break;

            case CALL:
                callstatement(false);
                break;

            case SUB:
                substatement();
                break;

            case SELECT:
                selectstatement();
                break;

            case ENDIF:
                endifstatement();
                break;

            case ENDSELECT:
                endselectstatement();
                break;

            case ENDSUB:
                token = Token.RETURN;
                endsubstatement();
                // Inside an expression or a host Call, the restored position must stay on the
                // token after the call. Otherwise that position is the CR after the call
                // statement, and it is skipped to reach the next line.
                if (!infactor) getnexttoken();
                break;

            case ELSEIF:
                elseifstatement();
                break;

            case RETURN:
                returnstatement();
                if (!infactor) getnexttoken();
                break;

            case CASE:
                casestatement();
                break;

            case PRINT:
                printstatement();
                break;

            case MSGBOX:
                msgboxstatement();
                break;

            case SETITEM:
                setitemstatement();
                break;

            case CALLHOSTSUB:
                callhostsubstatement();
                break;

            case CALLHOSTGUISUB:
                callhostguisubstatement();
                break;

            case CALLSUB:
                callsubstatement();
                break;

            case DATEFORMAT:
                dateformatstatement();
                break;

            case TIMEFORMAT:
                timeformatstatement();
                break;

            case STRSPLIT:
                strsplitstatement();
                break;

            // Tokens that belong only inside expressions, such as a NUMBER at the start of a line,
            // end the run with this error.
            default:
                saveerror("Statement : " + currenttoken + " not implemented ");
                break;
        }
        return token;
    }

    /**
     * Only sets ended, as Halt does.
     */
    private void appclosestatement()
    {
        getnexttoken();
        checktoken(Token.CR, "AppClose");
        ended = true;
    }

    private void arraystatement()
    {
        // Fills a global array with the listed values.
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();

        getnexttoken();
        checktoken(Token.LEFTPAREN, "Array");
        int[] varref = tokeniservariable();
        checktoken(Token.VARIABLE, "Array");

        // Each pass steps over a comma before the next value, including the comma after the array
        // name.
        do
        {
            getnexttoken();
            list.add(expression());
        } while (currenttoken == Token.COMMA);
        // Replaces the global with a one-dimensional array of the listed values, whatever its
        // previous size.
        globals[varref[0]] = new String[list.size()];
        globalsrank[varref[0]] = new int[]{list.size(), 0, 0};
        for (int i = 0; i < list.size(); i++)
        {
            globals[varref[0]][i] = list.get(i);
        }
        checktoken(Token.RIGHTPAREN, "Array");
        checktoken(Token.CR, "Array");
    }

    private void arraycopystatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "ArrayCopy");
        int[] src = tokeniservariable();
        checktoken(Token.VARIABLE, "ArrayCopy");
        checktoken(Token.COMMA, "ArrayCopy");
        int srcstart = (int) Double.parseDouble(expression());
        checktoken(Token.COMMA, "ArrayCopy");
        int len = (int) Double.parseDouble(expression());
        checktoken(Token.COMMA, "ArrayCopy");
        int[] target = tokeniservariable();
        checktoken(Token.VARIABLE, "ArrayCopy");
        checktoken(Token.COMMA, "ArrayCopy");
        int targetstart = (int) Double.parseDouble(expression());
        // Copies len elements of the flat storage from srcstart to targetstart; neither array's
        // size or rank changes.
        for (int i = 0; i < len; i++)
            globals[target[0]][targetstart + i] = globals[src[0]][srcstart + i];
        checktoken(Token.RIGHTPAREN, "ArrayCopy");
        checktoken(Token.CR, "ArrayCopy");
    }

    private void callstatement(boolean callsub)
    {
        // Evaluates the call arguments into the parameter list, saves the return
        // position and jumps to the called Sub.
        String calledsub;

        // For CallSub, subname already holds the evaluated name; a bare call reads the literal
        // index after the CALL token.
        if (callsub)
            calledsub = subname;
        else
            calledsub = tokeniserliteral();

        if (subptrs.containsKey(calledsub))
        {
            if (callstackptr < MaxStackDepth)
            {
                callstackptr++;
                localsptr++;

                parameters[callstackptr - 1].clear();

                // For a bare call, this steps from the literal index to the token after the name.
                if (!callsub) getnexttoken();
                if ((currenttoken == Token.LEFTPAREN) || (callsub && currenttoken == Token.COMMA))
                {
                    do
                    {
                        getnexttoken();

                        // Arguments are evaluated with the caller's locals frame, because
                        // localsptr was already raised for the callee.
                        localsptr--;
                        parameters[callstackptr - 1].add(expression());
                        localsptr++;

                    } while (currenttoken == Token.COMMA);
                    checktoken(Token.RIGHTPAREN, "Sub parameters");
                } else if (callsub)
                    checktoken(Token.RIGHTPAREN, "CallSub");

                // Saves the caller's name map and the current token position at the new depth for
                // Return to restore; for a statement, that position is the CR after the arguments.
                localsstack[callstackptr - 1] = localvars;
                callstack[callstackptr - 1] = tokenptr;
                gotolinenum((Integer) subptrs.get(calledsub));
            } else
            {
                // Depth is checked before anything is raised, so a refused call leaves the stacks
                // unchanged.
                saveerror("Call : stack depth exceeded, increase the StackDepth property");
            }
        } else
        {
            saveerror("Call : Sub " + calledsub + " not found");
        }
    }

    private void callsubstatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "CallSub");
        subname = expression().toLowerCase();
        callstatement(true);
    }

    private void callhostsubstatement()
    {
        callhostsubbasestatement(false, "CallHostSub");
    }

    private void callhostguisubstatement()
    {
        callhostsubbasestatement(true, "CallHostGuiSub");
    }

    /**
     * Shares its argument parsing with the CallHostSub function, but drops the result.
     */
    private void callhostsubbasestatement(boolean onguithread, String name)
    {
        String sub, p;
        ArrayList alcallhostsubparams = new ArrayList();
        getnexttoken();
        checktoken(Token.LEFTPAREN, name);
        sub = expression();

        while (currenttoken == Token.COMMA)
        {
            getnexttoken();
            p = expression();
            alcallhostsubparams.add(p);
        }
        // Steps over the closing parenthesis.
        getnexttoken();
        callhostsub(sub, alcallhostsubparams.toArray(), onguithread);
        checktoken(Token.CR, name);
    }

    /**
     * The slot holds the next Case line. Once a Case has matched, reaching the next Case line
     * means its block is over, so control goes to End Select. Otherwise the Case value is compared
     * as text with the Select value: a mismatch jumps to the next Case or to End Select, and a
     * match marks the Select as matched and runs the block. Case Else runs whenever it is reached.
     */
    private void casestatement()
    {
        int caseline = source.charAt(++tokenptr);
        getnexttoken();

        if (matchedcases[callstackptr])
        {
            gotolinenum(endselectlines[callstackptr]);
        } else
        {
            if (currenttoken != Token.ELSE)
            {
                String testval = expression();
                checktoken(Token.CR, "Case");

                if (!selectvals[callstackptr].equals(testval))
                {
                    if (caseline != 0)
                        gotolinenum(caseline);
                    else
                        gotolinenum(endselectlines[callstackptr]);
                } else
                    matchedcases[callstackptr] = true;
            } else
            {
                getnexttoken();
                checktoken(Token.CR, "Case");
            }
        }
    }

    private void dateformatstatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "Date");
        dateformat = expression();
        // Changes the pattern used by Date and DateParse until the next load or Run, where
        // initvars restores MM/dd/yyyy.
        dateformatter.applyPattern(dateformat);
        checktoken(Token.RIGHTPAREN, "Date");
        checktoken(Token.CR, "Date");
    }

    private void dimstatement()
    {
        // Declares a global array of up to three dimensions, or a Type.
        getnexttoken();

        if (currenttoken != Token.TYPE)
        {
            int[] varref = tokeniservariable();
            checktoken(Token.VARIABLE, "Dim variable");
            if (varref[1] >= 0)
                saveerror("Dim : Cannot Dim a local variable");
            // The rank keeps 0 for unused dimensions, which getvariable and GetRank rely on, while
            // allocation treats them as 1. For example, Dim a(3, 4) stores rank {4, 3, 0} and 12
            // elements of "", and a plain Dim x gives rank {0, 0, 0} and one element.
            globalsrank[varref[0]] = new int[]{varref[2], varref[3], varref[4]};
            varref[2] = varref[2] == 0 ? 1 : varref[2];
            varref[3] = varref[3] == 0 ? 1 : varref[3];
            varref[4] = varref[4] == 0 ? 1 : varref[4];
            globals[varref[0]] = new String[varref[2]*varref[3]*varref[4]];
            for (int i = 0; i < globals[varref[0]].length; i++)
                globals[varref[0]][i] = "";
            checktoken(Token.CR, "Dim");
        } else
            typestatement();
    }

    /**
     * Each field name becomes a variable holding its position, 0 for the first; a.field access
     * uses that value as the fastest index.
     */
    private void typestatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "Type");
        int i = 0;
        do
        {
            if (i>0) getnexttoken();
            final int[] varref = tokeniservariable();
            setvariable(varref, Integer.toString(i));
            i++;
            // Moves past the field's slot to the comma or the closing parenthesis.
            getnexttoken();
        } while (currenttoken == Token.COMMA);
        checktoken(Token.RIGHTPAREN, "Type");
        final int[] varref2 = tokeniservariable();
        checktoken(Token.VARIABLE, "Dim Type variable");
        if (varref2[1] >= 0)
            saveerror("Dim : Cannot Dim a local variable");
        // Fields are the fastest-varying dimension. Dim Type(name, age) p(10) stores rank {2,10,0}
        // and allocates 20 elements of "".
        globalsrank[varref2[0]] = new int[]{i, varref2[2], varref2[3]};
        varref2[2] = varref2[2] == 0 ? 1 : varref2[2];
        varref2[3] = varref2[3] == 0 ? 1 : varref2[3];
        globals[varref2[0]] = new String[varref2[2]*i*varref2[3]];
        java.util.Arrays.fill(globals[varref2[0]], "");
        checktoken(Token.CR, "Dim Type");
    }

    private void dostatement()
    {
        // Pushes a Do loop, or jumps past it when a While/Until test already fails.
        int exitline = source.charAt(++tokenptr);
        getnexttoken();
        if (currenttoken == Token.CR)
        {
            checktoken(Token.CR, "Do");
            if (forstackptr[callstackptr] < MaxStackDepth)
            {
                forstack[callstackptr][forstackptr[callstackptr]].exitline = exitline;
                // loopline is the Do line itself, as with While or Until, so each pass pushes a
                // fresh frame, balanced by the pop Loop does after its jump.
                forstack[callstackptr][forstackptr[callstackptr]].loopline = linenum;
                forstack[callstackptr][forstackptr[callstackptr]].forvariable = new int[2];
                forstack[callstackptr][forstackptr[callstackptr]].to = 0;
                forstack[callstackptr][forstackptr[callstackptr]].step = 0;
                forstackptr[callstackptr]++;
            } else
            {
                saveerror("Do : stack depth exceeded, increase the StackDepth property");
            }
        } else
        {
            Token looptoken = currenttoken;
            // Do While stops before the first pass when its test is false, and Do Until when its
            // test is true; either jumps to the line after Loop without pushing a frame.
            if ((looptoken == Token.WHILE) || (looptoken == Token.UNTIL))
            {
                getnexttoken();
                int dolinenum = linenum;
                String val = expression();
                checktoken(Token.CR, "Do");
                if (((val.equals("true")) && (looptoken == Token.UNTIL)) //
                        || ((val.equals("false")) && (looptoken == Token.WHILE)))
                    gotolinenum(exitline);
                else
                {
                    if (forstackptr[callstackptr] < MaxStackDepth)
                    {
                        forstack[callstackptr][forstackptr[callstackptr]].exitline = exitline;
                        forstack[callstackptr][forstackptr[callstackptr]].loopline = dolinenum;
                        forstack[callstackptr][forstackptr[callstackptr]].forvariable = new int[2];
                        forstack[callstackptr][forstackptr[callstackptr]].to = 0;
                        forstack[callstackptr][forstackptr[callstackptr]].step = 0;
                        forstackptr[callstackptr]++;
                    } else
                    {
                        saveerror("Do : stack depth exceeded, increase the StackDepth property");
                    }
                }
            } else
            {
                saveerror("Do : unrecognized token " + looptoken);
            }
        }
    }

    /**
     * If the If's frame shows a branch already ran, control goes to End If, which pops the frame;
     * otherwise the Else block runs.
     */
    private void elsestatement()
    {
        if (ifstack[callstackptr][ifstackptr[callstackptr] - 1].val.equals("true"))
            gotolinenum(ifstack[callstackptr][ifstackptr[callstackptr] - 1].endifline);
        else
        {
            getnexttoken();
            checktoken(Token.CR, "Else");
        }
    }

    private void elseifstatement()
    {
        String val;
        int elseline = source.charAt(++tokenptr);

        // As in elsestatement, once a branch has run this skips to End If.
        if (ifstack[callstackptr][ifstackptr[callstackptr] - 1].val.equals("true"))
        {
            gotolinenum(ifstack[callstackptr][ifstackptr[callstackptr] - 1].endifline);
            return;
        }
        getnexttoken();
        val = expression();
        checktoken(Token.THEN, "Else If");
        checktoken(Token.CR, "Else If");

        // The new result replaces the frame's value, so a later Else or ElseIf can tell whether
        // this branch ran.
        ifstack[callstackptr][ifstackptr[callstackptr] - 1].val = val;
        if (!val.equals("true"))
        {
            if (elseline > 0)
                gotolinenum(elseline);
            else
                gotolinenum(ifstack[callstackptr][ifstackptr[callstackptr] - 1].endifline);
        }
    }

    private void endifstatement()
    {
        // Pops the If frame. Every route through an If block ends here, whether by falling through
        // or by a jump from If, ElseIf or Else.
        ifstackptr[callstackptr]--;
        getnexttoken();
        checktoken(Token.CR, " End If");
    }

    private void endselectstatement()
    {
        getnexttoken();
        checktoken(Token.CR, " End Select");
    }

    private void endsubstatement()
    {
        // A Sub that ends without Return gives "".
        returnval = "";
        getnexttoken();
        checktoken(Token.CR, "End Sub");

        if (callstackptr > 0)
        {
            // Clears the loop and If frames of the depth being left, so a later call at the same
            // depth starts empty, then restores the caller's names and position.
            ifstackptr[callstackptr] = 0;
            forstackptr[callstackptr] = 0;
            callstackptr--;
            localsptr--;
            localvars = localsstack[callstackptr];
            gotoplace(callstack[callstackptr]);
        } else
        {
            saveerror("End Sub : stack empty");
        }
    }

    private void exitstatement()
    {
        int exitline;
        getnexttoken();

        if (forstackptr[callstackptr] > 0)
        {
            // Leaves the innermost For or Do frame, whichever it is, and continues after its Next
            // or Loop. The Ifs begun inside the loop end before that line, so their frames go too.
            forstackptr[callstackptr]--;
            exitline = forstack[callstackptr][forstackptr[callstackptr]].exitline;
            while ((ifstackptr[callstackptr] > 0) && (ifstack[callstackptr][ifstackptr[callstackptr] - 1].endifline < exitline))
                ifstackptr[callstackptr]--;
            gotolinenum(exitline);
        } else
        {
            saveerror("Exit : stack empty");
            checktoken(Token.CR, "Exit");
        }
    }

    private void forstatement()
    {
        // Initialises the loop variable and pushes the loop for Next.
        double to, step = 1;
        // The slot holds the line after the matching Next.
        int exitline = source.charAt(++tokenptr);

        getnexttoken();

        int[] forvariable = tokeniservariable();
        checktoken(Token.VARIABLE, "For");
        checktoken(Token.EQ, "For");
        // The start value is stored before To is read, and the body always runs at least once: For
        // i = 5 To 1 runs it once, then Next stops the loop.
        setvariable(forvariable, expression());
        checktoken(Token.TO, "To");
        to = Double.parseDouble(expression());
        if (currenttoken == Token.STEP)
        {
            getnexttoken();
            step = Double.parseDouble(expression());
        }
        checktoken(Token.CR, "For");

        if (forstackptr[callstackptr] < MaxStackDepth)
        {
            forstack[callstackptr][forstackptr[callstackptr]].exitline = exitline;
            // After the CR check, the pointer rests on the next line's number char, so loopline is
            // the first body line. Next therefore jumps past the For line without resetting the
            // counter.
            forstack[callstackptr][forstackptr[callstackptr]].loopline = source.codePointAt(tokenptr);

            forstack[callstackptr][forstackptr[callstackptr]].forvariable = forvariable;
            forstack[callstackptr][forstackptr[callstackptr]].to = to;
            forstack[callstackptr][forstackptr[callstackptr]].step = step;
            forstackptr[callstackptr]++;
        } else
        {
            saveerror("For : stack depth exceeded, increase the StackDepth property");
        }

    }

    private void gotostatement()
    {
        // Adds the block counts stored by scanagain to this level's stack pointers, then reads the
        // label stored after them. The counts are read as shorts, since leaving blocks stores a
        // negative count.
        forstackptr[callstackptr] += (short) source.charAt(++tokenptr);
        ifstackptr[callstackptr] += (short) source.charAt(++tokenptr);
        int strlen = source.charAt(++tokenptr);
        tokenptr++;

        String label = source.substring(tokenptr, tokenptr + strlen);
        Object labellinenum = labelptrs.get(label);
        // The label was checked at load, so its line is known.
        gotolinenum((int)labellinenum);
    }

    private void ifstatement()
    {
        // scanagain wrote these two slots: the Else or ElseIf line, then the End If line.
        int elseline = source.charAt(++tokenptr);
        int endifline = source.charAt(++tokenptr);

        getnexttoken();
        String val = expression();

        checktoken(Token.THEN, "Then");
        // Only the block form is accepted, so Then must end the line.
        if (currenttoken != Token.CR)
        {
            saveerror("Then : expected CR found " + currenttoken);
        } else
        {
            if (endifline == 0)
                saveerror("If : End If not found");

            if (ifstackptr[callstackptr] < MaxStackDepth)
            {
                ifstack[callstackptr][ifstackptr[callstackptr]].endifline = endifline;
                ifstack[callstackptr][ifstackptr[callstackptr]].val = val;
                ifstackptr[callstackptr]++;
            } else
            {
                saveerror("If : stack depth exceeded, increase the StackDepth property");
            }
            // A false test goes to the Else or ElseIf line, or to End If when there is none. The
            // frame stays pushed in both cases, for End If to pop.
            if (!val.equals("true"))
            {
                if (elseline > 0)
                    gotolinenum(elseline);
                else
                    gotolinenum(endifline);
            } else
            {
                checktoken(Token.CR, "If");
            }
        }
    }

    private void letstatement()
    {
        // Assigns the expression after '=' to the variable.
        int[] varref = tokeniservariable();
        checktoken(Token.VARIABLE, "Assign variable");
        checktoken(Token.EQ, "Assign");
        setvariable(varref, expression());
        checktoken(Token.CR, "Assign");
    }

    private void loopstatement()
    {
        Token looptoken;
        String val;

        getnexttoken();
        looptoken = currenttoken;
        if (looptoken == Token.CR)
        {
            gotolinenum(forstack[callstackptr][forstackptr[callstackptr] - 1].loopline);
            forstackptr[callstackptr]--;
        } else if ((looptoken == Token.UNTIL) || (looptoken == Token.WHILE))
        {
            getnexttoken();
            val = expression();
            if (forstackptr[callstackptr] > 0)
            {
                // Loop While goes on while the test is true, Loop Until while it is false. The
                // frame is popped either way, as a jump back runs the Do line, which pushes anew.
                if (((val.equals("true")) && (looptoken == Token.WHILE)) ||
                        ((val.equals("false")) && (looptoken == Token.UNTIL)))
                    gotolinenum(forstack[callstackptr][forstackptr[callstackptr] - 1].loopline);
                else
                    checktoken(Token.CR, "Loop");
                forstackptr[callstackptr]--;
            } else
            {
                saveerror("Loop : stack empty");
            }
        } else
        {
            saveerror("Loop : unexpected token " + currenttoken);
        }
    }

    private void msgboxstatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "MsgBox");
        messagestring = expression();
        subjectstring = "";
        if (currenttoken == Token.COMMA)
        {
            getnexttoken();
            subjectstring = expression();
        }
        // The event fires before the closing parenthesis is checked, so a syntax error there still
        // shows the message.
        MessageEvent();
        checktoken(Token.RIGHTPAREN, "MsgBox");
        checktoken(Token.CR, "MsgBox");
    }

    private void nextstatement()
    {
        // Steps the loop variable and jumps back to the loop start unless the end is passed.
        double val, to, step;
        int[] forvariable;

        getnexttoken();
        if (forstackptr[callstackptr] > 0)
        {
            forvariable = forstack[callstackptr][forstackptr[callstackptr] - 1].forvariable;
            to = forstack[callstackptr][forstackptr[callstackptr] - 1].to;
            step = forstack[callstackptr][forstackptr[callstackptr] - 1].step;
            val = Double.parseDouble(getvariable(forvariable));
            // For i = 1 To 3 runs the body with 1, 2 and 3. The Next after 3 sets i to 4, which
            // passes To, so the frame is popped and i stays 4. A negative Step continues while the
            // counter is at least To, and a Step of 0 meets neither test and ends the loop.
            val += step;
            setvariable(forvariable, DoubleDotToString(val));
            if ((step > 0) && (val <= to))
                gotolinenum(forstack[callstackptr][forstackptr[callstackptr] - 1].loopline);
            else if ((step < 0) && (val >= to))
                gotolinenum(forstack[callstackptr][forstackptr[callstackptr] - 1].loopline);
            else
            {
                forstackptr[callstackptr]--;
                checktoken(Token.CR, "Next");
            }
        } else
        {
            saveerror("Next : stack empty");
            checktoken(Token.CR, "Next");
        }
    }

    private void printstatement()
    {
        // Builds the printed text (',' inserts a tab) and raises the message event.
        String str = "";
        getnexttoken();
        do
        {
            // A ',' inserts a tab, while ';' only separates values and adds nothing.
            switch (currenttoken)
            {
                case COMMA:
                    str += "\t";
                    getnexttoken();
                    break;
                case SEMICOLON:
                    getnexttoken();
                    break;
                default:
                    str += expression();
                    break;
            }
        } while ((currenttoken != Token.CR) && (currenttoken != Token.ENDOFINPUT));
        messagestring = str;
        subjectstring = "Print";
        MessageEvent();
        checktoken(Token.CR, "Print");
    }

    private void returnstatement()
    {
        // Sets the return value and resumes after the call.
        getnexttoken();
        // Return without a value gives "".
        if (currenttoken != Token.CR)
            returnval = expression();
        else
            returnval = "";
        checktoken(Token.CR, "Return");
        // At depth 0 there is no call to return to, so the run ends with an error.
        if (callstackptr > 0)
        {
            ifstackptr[callstackptr] = 0;
            forstackptr[callstackptr] = 0;
            callstackptr--;
            localsptr--;
            localvars = localsstack[callstackptr];
            gotoplace(callstack[callstackptr]);
        } else
            saveerror("Return : stack empty");
    }

    private void remstatement()
    {
        // The remark text was dropped when scanning, only the line end remains.
        getnexttoken();
        checktoken(Token.CR, "Rem");
    }

    private void selectstatement()
    {
        int caseline = source.charAt(++tokenptr);
        int endselectline = source.charAt(++tokenptr);

        getnexttoken();
        // The value is kept for each call depth, and every Case compares against it as text.
        selectvals[callstackptr] = expression();
        matchedcases[callstackptr] = false;

        if (currenttoken != Token.CR)
        {
            saveerror("Select : expected CR found " + currenttoken);
        } else
        {
            endselectlines[callstackptr] = endselectline;

            if (endselectlines[callstackptr] == 0)
                saveerror("Select : End Select not found");
            else if (caseline == 0)
                saveerror("Select : Case not found");
            else
            {
                // Jumps straight to the first Case, so no lines between the Select and it are run.
                gotolinenum(caseline);
            }
        }
    }

    private void setitemstatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "SetItem");
        final String r = expression();
        checktoken(Token.COMMA, "SetItem");
        final String ind = expression();
        checktoken(Token.COMMA, "SetItem");
        final String val = expression();
        // Like GetItem, names the array with a string, and the index addresses the flat storage.
        globals[(Integer) globalvars.get(r)][(int) Double.parseDouble(ind)] = val;
        checktoken(Token.RIGHTPAREN, "SetItem");
        checktoken(Token.CR, "SetItem");
    }

    private void sleepstatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "Sleep");
        final String s = expression();
        checktoken(Token.RIGHTPAREN, "Sleep");
        try
        {
            // Blocks the thread running the program for that many milliseconds; an interrupt ends
            // the run with an error.
            Thread.sleep((long) Double.parseDouble(s));
        } catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
        checktoken(Token.CR, "Sleep");
    }

    private void strsplitstatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "StrSplit");
        final int[] varref = tokeniservariable();
        checktoken(Token.VARIABLE, "StrSplit");
        checktoken(Token.COMMA, "StrSplit");
        final String str = expression();
        checktoken(Token.COMMA, "StrSplit");
        final String sep = expression();
        // sep is a regular expression for String.split, which also drops trailing empty strings,
        // so StrSplit(a, "x,y,,", ",") gives two elements.
        final String[] res = str.split(sep);
        globals[varref[0]] = new String[res.length];
        globalsrank[varref[0]] = new int[]{res.length, 0, 0};
        for (int i = 0; i < res.length; i++)
            globals[varref[0]][i] = res[i];
        checktoken(Token.RIGHTPAREN, "StrSplit");
        checktoken(Token.CR, "StrSplit");
    }

    private void substatement()
    {
        String name;
        int[] varref;

        // At depth 0 a Sub header is reached only by falling into it from the main code or through
        // the end sentinel, and either way the run ends.
        if (callstackptr == 0)
        {
            ended = true;
            return;
        }
        name = tokeniserliteral();
        // Switches to the Sub's local names so its variables resolve to its own slots.
        localvars = (java.util.HashMap) subvars.get(name);
        getnexttoken();
        if (currenttoken == Token.LEFTPAREN)
        {
            ArrayList list = parameters[callstackptr - 1];
            int item = 0;
            do
            {
                getnexttoken();
                varref = tokeniservariable();
                checktoken(Token.VARIABLE, "Sub");
                // Parameters take the passed values in order.
                setvariable(varref, (String) list.get(item++));
            } while (currenttoken == Token.COMMA);
            getnexttoken();
        }
        checktoken(Token.CR, "Sub");
    }

    private void timeformatstatement()
    {
        getnexttoken();
        checktoken(Token.LEFTPAREN, "Time");
        timeformat = expression();
        timeformatter.applyPattern(timeformat);
        checktoken(Token.RIGHTPAREN, "Time");
        checktoken(Token.CR, "Time");
    }

    /**
     * Starts the scanner at the first char of the numbered text, which is the first line number.
     */
    private void tokeniserinit()
    {
        nextptr = 0;
        tokenptr = 0;
        fetchnextoken();
    }

    /**
     * Scans the numbered text, setting currenttoken and the span from tokenptr to nextptr. Blanks,
     * tabs and byte order marks are skipped, and '\0' marks the end. Numbers are runs of digits
     * and '.', and strings run to the next identical quote with no escapes. <>, <= and >= come
     * from a two-character lookup, other symbols from one character. A word is a keyword, a known
     * Sub name (giving CALL), or a VARIABLE whose nextptr covers only its first letter, since
     * addvariable reads the full name.
     */
    private void fetchnextoken()
    {
        // do ... while (false) runs once and lets break end each case early.
        do
        {
            tokenptr = nextptr;
            while ((source.charAt(tokenptr) == ' ') || (source.charAt(tokenptr) == '\t') || (source.charAt(tokenptr) == 0xFEFF))
                tokenptr++;
            char chr = source.charAt(tokenptr);
            if (chr == '\0') currenttoken = Token.ENDOFINPUT;
            else if (chr == '\n')
            {
                nextptr = tokenptr + 1;
                currenttoken = Token.CR;
            } else if (Character.isDigit(chr))
            {
                int i = 0;
                do
                {
                    i++;
                    chr = source.charAt(tokenptr + i);
                    // An 'e' inside a number skips itself and the character after it, taken as the
                    // exponent sign, so 2.5e-3 is read whole.
                    if (Character.toLowerCase(chr) == 'e')
                    {
                        i += 2;
                        chr = source.charAt(tokenptr + i);
                    }
                }
                while ((Character.isDigit(chr)) || (chr == '.'));
                nextptr = tokenptr + i;
                currenttoken = Token.NUMBER;
            } else if ((chr == '"') || (chr == '\''))
            {
                nextptr = tokenptr;
                do
                    nextptr++;
                while (source.charAt(nextptr) != chr);
                nextptr++;
                currenttoken = Token.STRING;
            } else
            {
                // The two-character match is kept only for the three two-character operators; for
                // a word such as "if", the lookup goes on so the whole word is read.
                Object keyobj = keywords.get(source.substring(tokenptr, tokenptr + 2));
                if (keyobj != null)
                {
                    currenttoken = (Token) keyobj;
                    if ((currenttoken == Token.NE) || (currenttoken == Token.LE) || (currenttoken == Token.GE))
                    {
                        nextptr = tokenptr + 2;
                        break;
                    }
                }

                keyobj = keywords.get(source.substring(tokenptr, tokenptr + 1));
                if (keyobj != null)
                {
                    nextptr = tokenptr + 1;
                    currenttoken = (Token) keyobj;
                    break;
                }
                int j = tokenptr;
                do
                    j++;
                while ((Character.isLetterOrDigit(source.charAt(j))) || (source.charAt(j) == '_') || (source.charAt(j) == '#'));
                int length = j - tokenptr;
                String name = source.substring(tokenptr, tokenptr + length).toLowerCase();
                keyobj = keywords.get(name);
                Object subobj = subptrs.get(name);
                if (keyobj != null)
                {
                    nextptr = tokenptr + length;
                    currenttoken = (Token) keyobj;
                } else if (subobj != null)
                {
                    subname = name;
                    nextptr = tokenptr + length;
                    currenttoken = Token.CALL;
                } else
                {
                    chr = Character.toLowerCase(chr);
                    // A name that is neither a keyword nor a Sub must start with a letter.
                    if (chr >= 'a' && chr <= 'z')
                    {
                        nextptr = tokenptr + 1;
                        currenttoken = Token.VARIABLE;
                    } else
                    {
                        saveerror("Tokeniser : unrecognized token beginning with " + chr + " - Chr(" + (int) chr + ")");
                        currenttoken = Token.ERROR;
                    }
                }
            }
        } while (false);
    }

    private void tokendispatcherinit()
    {
        tokenptr = -1;
        getnexttoken();
    }

    private void checktoken(Token token, String sourceid)
    {
        // Reports an error if the current token is not the expected one, then moves on.
        if (token != currenttoken)
            saveerror(sourceid + " : expected " + token + ", found " + currenttoken);
        // Advances even after a mismatch; the saved error stops the run after the current line.
        currenttokenvalue = source.charAt(++tokenptr);
        if (currenttokenvalue < tokentablesize) currenttoken = Token.values()[currenttokenvalue];
    }

    private void getnexttoken()
    {
        // Moves to the next token of the scanned program.
        currenttokenvalue = source.charAt(++tokenptr);
        if (currenttokenvalue < tokentablesize) currenttoken = Token.values()[currenttokenvalue];
    }

    private double tokenisernum()
    {
        return Double.parseDouble(tokeniserliteral());
    }

    private String tokeniserliteral()
    {
        // The char after the token is the literal's index.
        int index = source.charAt(++tokenptr);
        return (String) literals.get(index);
    }

    private int[] tokeniservariable()
    {
        // Reads a variable reference: [index, scope (-1 global, 1 local), dim1, dim2, dim3].
        int[] varref = new int[5];
        int[] indexref;

        varref[1] = -1;
        // 'L' marks a local and anything else a global ('G' as written by addvariable); the index
        // char follows.
        if (source.charAt(++tokenptr) == 'L') varref[1] = 1;
        varref[0] = source.charAt(++tokenptr);

        // A '(' right after the slot starts subscripts. The last subscript always lands in
        // varref[2], and earlier ones shift to varref[3] and varref[4], so a(i, j, k) ends with k,
        // j, i in slots 2 to 4.
        if (Token.values()[source.charAt(tokenptr+1)] == Token.LEFTPAREN)
        {
            if (varref[1] == 1) saveerror("Array : local variable cannot be an array");
            checktoken(Token.VARIABLE, "Array");
            checktoken(Token.LEFTPAREN,"Array");
            if (currenttoken != Token.RIGHTPAREN)
            {
                varref[2] = (int) Double.parseDouble(expression());
                if (currenttoken == Token.COMMA)
                {
                    getnexttoken();
                    varref[3] = varref[2];
                    varref[2] = (int) Double.parseDouble(expression());
                    if (currenttoken == Token.COMMA)
                    {
                        varref[4] = varref[3];
                        varref[3] = varref[2];
                        getnexttoken();
                        varref[2] = (int) Double.parseDouble(expression());
                    }
                }
            }
            checktoken(Token.RIGHTPAREN, "Array");
            tokenptr--;   // like checktoken(Token.VARIABLE, "Array") but doesn't advance to next token
            currenttoken = Token.VARIABLE;
        }
        else if (Token.values()[source.charAt(tokenptr+1)] == Token.DOT)
        {
            if (varref[1] == 1) saveerror("Array : local variable cannot be an array");
            checktoken(Token.VARIABLE, "Array");
            checktoken(Token.DOT,"Array");
            indexref = tokeniservariable();
            varref[3] = indexref[2];
            varref[4] = indexref[3];
            // Clears the subscripts so that reading the field variable takes its scalar value.
            indexref[4] = 0; indexref[3] = 0; indexref[2] = 0;
            varref[2] = (int)Double.parseDouble(getvariable(indexref));
            currenttoken = Token.VARIABLE;
        }
        return varref;
    }

    /**
     * The tokenised program stores each token as its ordinal char, so this order is the encoding
     * that scanprogram writes and getnexttoken reads back; the numbers from dbgTokenValue depend
     * on it too.
     */
    private enum Token
    {
        ENDOFINPUT, ERROR, CR, NULL, REM,
        APPCLOSE, SLEEP,
        LET, NUMBER, STRING, VARIABLE,
        DIM, TYPE, ARRAY, ARRAYLEN, ARRAYCOPY, ARRAYTOTALLEN, ARRAYRANK,
        FOR, TO, STEP, NEXT,
        DO, LOOP, WHILE, UNTIL, EXIT, GOTO, IF, THEN, ELSE, END,
        CALL, SUB, SELECT, ENDIF, ENDSELECT, ENDSUB, ELSEIF, RETURN, CASE,
        SHARP, LEFTPAREN, RIGHTPAREN, LABEL, PRINT, QUERY,
        COMMA, DOT, SEMICOLON, MSGBOX,
        UNDERSCORE,
        PLUS, MINUS, BITAND, BITOR, BITXOR, AND, OR,
        POWER, APPEND, TIMES, DIVIDE, MOD,
        TRUE, FALSE,
        LT, GT, EQ, NE, LE, GE,
        GETITEM, SETITEM,
        GETRANK, GETLEN, GETTOTALLEN,
        COS, SIN, TAN,
        ACOS, ASIN, ATAN,
        SQRT, INT, NOT,
        CPI, CE, CRLF, CTAB, CASESENSITIVE, CASEUNSENSITIVE, VERSION,
        CTICKSPERDAY, CTICKSPERHOUR, CTICKSPERMINUTE, CTICKSPERSECOND,
        NOW, RND, ABS, MAX, MIN, LN, LOG, ROUND,
        GETA, GETR, GETG, GETB, ARGB,
        DATEFORMAT, DATE, DATEADD, DATEDAY, DATEDAYOFWEEK, DATEDAYOFYEAR, DATEMONTH, DATEPARSE, DATEYEAR,
        TIMEFORMAT, TIME, TIMEADD, TIMEHOUR, TIMEMINUTE, TIMEPARSE, TIMESECOND,
        ASC, CHR, ISDIGIT, ISLETTER, ISNUMBER, ISPUNC,
        STRAT, FORMAT, STRCOMPARE, STRINDEXOF, STRINSERT, STRLENGTH, STRREMOVE, STRREPLACE, STRTOLOWER, STRTOUPPER, SUBSTRING, STRSPLIT,
        CALLHOSTSUB,  CALLHOSTGUISUB, CALLSUB,
        CBEIGE, CBLACK, CBLUE, CBROWN, CCYAN, CGOLD, CGREEN, CGRAY, CORANGE, CPINK, CPURPLE,
        CRED, CSILVER, CWHITE, CYELLOW
    }
}
