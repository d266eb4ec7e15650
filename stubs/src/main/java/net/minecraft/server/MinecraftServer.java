// Stand-in for Minecraft 1.21.11's net.minecraft.server.MinecraftServer (a server thread running queued tasks and 20 ticks a second): only what HazaM Core and the start call.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.ChatLines;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private static final long TICK = TimeUnit.MILLISECONDS.toNanos(50);
    private final PlayerList playerList = new PlayerList();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    protected final List<Component> consoleMessages = new CopyOnWriteArrayList<>();
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private volatile long taskNumber;

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The console, at permission level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /** What the console is sent: recorded and printed. */
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        // Minecraft only logs the message's plain text. Here its click targets are also numbered
        // and marked.
        ChatLines.print("console", message, new ArrayList<>());
    }

    /** Queues the task for the server thread; runs it at once on the server thread itself or once the server has stopped. */
    public void execute(Runnable task) {
        if (isSameThread() || isStopped()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** True from the moment the server begins stopping. */
    public boolean isStopped() {
        return stopped;
    }

    /** Stand-in only: counts the tasks and ticks the server thread has begun; tells one task's messages from the next one's. */
    public long taskNumber() {
        return taskNumber;
    }

    /** Starts the server thread (context class loader: mods) and waits until SERVER_STARTED has run on it. */
    protected void startServerThread(ClassLoader mods) {
        var started = new CompletableFuture<Void>();
        var thread = new Thread(() -> runServer(started), "Server thread");
        thread.setContextClassLoader(mods);
        serverThread = thread;
        thread.start();
        started.join();
    }

    /** Ends the tick loop; the server thread then fires SERVER_STOPPING and SERVER_STOPPED. */
    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown && !isSameThread()) {
            try {
                serverThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runServer(CompletableFuture<Void> started) {
        try {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            started.complete(null);
            long next = System.nanoTime();
            while (running) {
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    var task = tasks.poll(Math.min(wait, TICK), TimeUnit.NANOSECONDS);
                    if (task != null) runTask(task);
                    continue;
                }
                next = Math.max(next + TICK, System.nanoTime() - 20 * TICK);
                taskNumber++;
                // A failing tick is reported and the loop goes on. Minecraft's server crashes and
                // stops instead.
                try {
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
                } catch (RuntimeException failure) {
                    report("Exception ticking the server", failure);
                }
            }
        } catch (Throwable failure) {
            started.completeExceptionally(failure);
            report("Encountered an unexpected exception", failure);
        } finally {
            stopped = true;
            for (Runnable task; (task = tasks.poll()) != null; ) runTask(task);
            try {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            } finally {
                ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
            }
        }
    }

    private void runTask(Runnable task) {
        taskNumber++;
        try {
            task.run();
        } catch (RuntimeException failure) {
            report("Error executing task on Server", failure);
        }
    }

    private static void report(String message, Throwable failure) {
        System.err.println("[Server thread/ERROR] " + message);
        failure.printStackTrace();
    }
}
