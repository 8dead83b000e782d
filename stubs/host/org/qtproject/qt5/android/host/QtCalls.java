// Stand-in for the Qt C++ side: the calls that Java makes into it (the `native` methods), one line each.
package org.qtproject.qt5.android.host;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QtCalls
{
    public static final List<String> lines = new CopyOnWriteArrayList<>();
    /** Where the start prints each call as it comes; null in tests. */
    public static PrintStream out;

    private QtCalls() {}

    /**
     * Each call only becomes a line here; no Qt code runs.
     */
    static void record(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args)
            line.append(' ').append(arg);
        lines.add(line.toString());
        if (out != null)
            out.println(line);
    }
}
