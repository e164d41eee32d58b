// Stand-in for Minecraft 26.2's TracingExecutor: only the members RenteNix calls.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;

public record TracingExecutor(ExecutorService service) {}
