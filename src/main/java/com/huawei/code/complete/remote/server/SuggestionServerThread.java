/*
 * Serves one local socket connection. It reads serialized objects in a loop, gives each one to a
 * fixed chain of request handlers built for this connection, and writes a reply back only for
 * sync-type messages. The constructor refuses any peer that is not on a loopback address. The loop
 * ends on the string "CLOSE", at end of stream, on a socket or other error, or when the running
 * flag has been cleared, which is only checked between messages. On every exit from run,
 * disposable handlers are disposed first and then the termination callback receives this thread.
 */
package com.huawei.code.complete.remote.server;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.local.DocumentChangeEventGroup;
import com.huawei.code.complete.remote.handlers.BasicAssistHandler;
import com.huawei.code.complete.remote.handlers.IDisposableRequestHandler;
import com.huawei.code.complete.remote.handlers.IRequestHandler;
import com.huawei.code.complete.remote.handlers.RebuildLocalIndexHandler;
import com.huawei.code.complete.remote.handlers.SuggestionApplyTracker;
import com.huawei.code.complete.suggestions.impl.SuggestionService;
import com.huawei.code.complete.util.ObjectUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ClassUtils;

public class SuggestionServerThread extends Thread {
  /**
   * Shared by all instances, so each thread gets a distinct name suffix; getAndIncrement makes the
   * first one "SuggestionServerThread-0".
   */
  private static final AtomicInteger CUR_THREAD = new AtomicInteger(0);

  private final AtomicBoolean serverRunning = new AtomicBoolean(true);

  private final Socket socket;

  private final Consumer<Thread> onTerminateCallback;

  private final List<IRequestHandler> handlers = new ArrayList<>();

  public SuggestionServerThread(
      @Nonnull Socket socket,
      @Nullable Consumer<Thread> onTerminateCallback)
      throws IOException
  {
    super("SuggestionServerThread-" + CUR_THREAD.getAndIncrement());
    Objects.requireNonNull(socket);
    this.onTerminateCallback = onTerminateCallback;
    this.socket = socket;
    // This check runs before keep-alive and handler setup. A non-loopback socket is closed, any
    // close error is ignored, and IllegalArgumentException is thrown, so no handlers are ever
    // built for it.
    if (!socket.getInetAddress().isLoopbackAddress()) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      throw new IllegalArgumentException("Connections from non-localhost address are not allowed!");
    }
    this.socket.setKeepAlive(true);

    // One service instance is passed to both handlers that take it, so they share whatever state
    // it holds.
    SuggestionService suggestionService = new SuggestionService();
    // Order matters: handleMessage stops at the first handler that returns non-null, so earlier
    // handlers take priority for a message more than one could accept.
    handlers.add(new RebuildLocalIndexHandler(suggestionService));
    handlers.add(new SuggestionApplyTracker());
    handlers.add(new BasicAssistHandler(suggestionService));
    handlers.add(new CommandsHandler());
  }

  @Override
  public void run() {
    // Try-with-resources closes the output stream, the input stream and the socket in reverse
    // order of opening, on every exit from the loop.
    try (Socket s = socket;
         ObjectUtil.SecureObjectInputStream in = new ObjectUtil.SecureObjectInputStream(new BufferedInputStream(s.getInputStream()));
         ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
    ) {
      // The flag is read only before each blocking read, so serverStoping takes effect once the
      // current read returns a message.
      while (serverRunning.get()) {
        Object message = ObjectUtil.readObject(in);

        // "CLOSE" ends the session without sending a reply and without reaching any handler.
        if ("CLOSE".equals(message)) {
          break;
        }
        Object reply = handleMessage(message);
        // Replies are written only for ISyncMessage or DocumentChangeEventGroup messages; other
        // messages get none. A null result, whether no handler matched or one threw, is written
        // as null.
        if ((message instanceof ISyncMessage) || (message instanceof DocumentChangeEventGroup)) {
          out.writeObject(reply);
          // reset clears the stream's table of already-written objects. A later write of the same
          // object then sends its current state, not a back-reference to the first copy, and the
          // table does not grow for the whole session.
          out.reset();
          out.flush();
        }
      }
    } catch (SocketException e) {
      // A socket error after serverStoping is treated as a normal shutdown and is not reported.
      if (serverRunning.get()) {
        UsageDataService.getInstance()
            .getUsageDataReporter()
            .reportError(e, "Suggestion server error");
      }
    } catch (EOFException ignored) {
    } catch (Throwable e) {
      UsageDataService.getInstance()
          .getUsageDataReporter()
          .reportError(e, "Suggestion server error");
    } finally {
      // Runs on every exit path, whether a normal break, end of stream or an error. Handlers are
      // disposed before the callback is told the thread is done.
      handlers.forEach(h -> {
        if (h instanceof IDisposableRequestHandler) {
          ((IDisposableRequestHandler) h).dispose();
        }
      });
      if (onTerminateCallback != null) {
        onTerminateCallback.accept(this);
      }
    }
  }

  /**
   * Only clears the flag; it neither closes the socket nor interrupts a blocked read.
   */
  public void serverStoping() {
    serverRunning.set(false);
  }

  /**
   * Tries handlers in list order and returns the first non-null result. If none gives a result,
   * the message and its class name are reported and null is returned. A Throwable from any handler
   * is reported, stops the search, and also yields null.
   */
  private Object handleMessage(Object message) {
    try {
      for (IRequestHandler handler : handlers) {
        Object result = handler.processRequest(message);
        if (result != null) {
          return result;
        }
      }
      UsageDataService.getInstance()
          .getUsageDataReporter()
          .reportError("Error handling message "
              + message
              + ". No handler/handler returned null for message type: "
              + ClassUtils.getName(message, null));
      // Nobody could handle the message
      return null;
    } catch (Throwable e) {
      UsageDataService.getInstance()
              .getUsageDataReporter()
              .reportError(e, "Error handling message " + message + " of type " + ClassUtils.getName(message, null));
    }
    return null;
  }
}
