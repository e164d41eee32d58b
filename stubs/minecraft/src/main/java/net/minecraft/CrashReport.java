// Stand-in for Minecraft 26.2's CrashReport: what a crash report says.
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;

public record CrashReport(String title, Throwable exception) {
    public String getFriendlyReport() {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        return "---- Minecraft Crash Report ----\n\nDescription: " + title + "\n\n" + trace;
    }
}
