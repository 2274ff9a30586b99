/*
 * Client side of the suggestion server: one TLS socket carries serialized editor events and
 * requests, and suggest and changeGroup are the only calls that wait for a reply. Writes,
 * reconnect and close are serialized on socketLock, and reads on readLock. On an I/O failure,
 * checkReconnect closes the socket, connects again to the same port and rebuilds both object
 * streams. suggest does this on a separate thread and returns an empty list. The other senders
 * reconnect inline and then throw IllegalStateException without resending. connectTo builds an
 * instance, and close sends CLOSE before closing the socket.
 */
package com.huawei.code.complete.remote.server;

import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.local.BuildPathEvent;
import com.huawei.code.complete.local.DocumentChangeEventGroup;
import com.huawei.code.complete.local.DocumentEvent;
import com.huawei.code.complete.local.IResourceDelta;
import com.huawei.code.complete.local.LargeChangeEvent;
import com.huawei.code.complete.local.WorkspaceEvent;
import com.huawei.code.complete.suggestions.IExtendedSuggestionService;
import com.huawei.code.complete.suggestions.IProjectBasedService;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ITrackingSuggestionService;
import com.huawei.code.complete.suggestions.SuggestionApplyInfo;
import com.huawei.code.complete.suggestions.impl.SuggestionsInfo;
import com.huawei.code.complete.util.BoundUtil;
import com.huawei.code.complete.util.ObjectUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote implementation of the suggestion service
 */
public class RemoteSuggestionService implements ITrackingSuggestionService, IExtendedSuggestionService, IProjectBasedService, Closeable {

    /**
     * Replaced, together with ois, each time checkReconnect gets a new socket.
     */
    private ObjectOutputStream oos;
    private ObjectUtil.SecureObjectInputStream ois;
    /**
     * Guards every write as well as reconnect and close, so the streams are never swapped in the
     * middle of a write.
     */
    private final Object socketLock = new Object();
    /**
     * Kept apart from socketLock, so a thread waiting for a reply does not block other threads
     * from sending.
     */
    private final Object readLock = new Object();

    private Socket socket;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Class name taken from the most recent non-null suggest reply; it keeps its value until the
     * next such reply.
     */
    private String exceptionToRethrow;

    protected RemoteSuggestionService(Socket socket) throws IOException {
        this.socket = socket;
        // The output stream is built first, and an ObjectOutputStream writes its stream header as
        // soon as it is constructed.
        this.oos = new ObjectOutputStream(socket.getOutputStream());
        this.ois = new ObjectUtil.SecureObjectInputStream(socket.getInputStream());
    }

    protected Object readMessage() throws IOException, ClassNotFoundException {
        synchronized (readLock) {
            // Returns the next object from the server and blocks until one arrives.
            return ObjectUtil.readObject(ois);
        }
    }

    protected void sendMessage(Serializable message) throws IOException {
        synchronized (socketLock) {
            oos.writeObject(message);
            // forget what was written, so a context or scope sent again after a change goes whole
            oos.reset();
            // Flushed at once, because suggest and changeGroup block on the reply right after
            // sending.
            oos.flush();
        }
    }

    @Override
    public List<ISuggestion> suggest(@Nullable ExecutableInvocationContext ctx) {
        // The server replies to no null message, so a null context is not sent.
        if (ctx == null) {
            return Collections.emptyList();
        }
        try {
            sendMessage(ctx);
            // A null reply gives an empty list and leaves exceptionToRethrow as it was.
            SuggestionsInfo suggestionsInfo = (SuggestionsInfo) readMessage();
            if (suggestionsInfo == null) {
                return Collections.emptyList();
            }
            exceptionToRethrow = suggestionsInfo.exceptionToRethrow;
            return suggestionsInfo.suggestions;
        } catch (IOException | ClassNotFoundException e) {
            logger.error("Error computing proposals", e);
            // Reconnects on a one-off thread, so the caller gets its empty list without waiting;
            // shutdown lets that thread end once the task is done.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(this::checkReconnect);
            executorService.shutdown();
            return Collections.emptyList();
        }
    }

    private void checkReconnect() {
        synchronized (socketLock) {
            // Null after a failed reconnect, in which case later reconnect attempts do nothing.
            if (this.socket == null) {
                return;
            }
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("HiCode suggestion service connection error", e);
            }
            // Socket.getPort still returns the remote port after close, so the new connection goes
            // to the same server port.
            int port = socket.getPort();
            socket = doConnect(port);
            if (socket != null) {
                try {
                    oos = new ObjectOutputStream(socket.getOutputStream());
                    ois = new ObjectUtil.SecureObjectInputStream(socket.getInputStream());
                } catch (IOException e) {
                    logger.error("Error opening object streams of HiCode suggestion services", e);
                }
            } else {
                // The socket field is left null here, so close and later reconnects skip their
                // work.
                logger.error("Error connecting HiCode suggestion service at port " + port);
            }
        }
    }

    @Override
    public void suggestionApplied(@Nullable ISuggestion suggestion) {
        try {
            // Fire-and-forget: no reply is read. On failure, the connection is renewed inline and
            // the message is not resent.
            sendMessage(new SuggestionApplyInfo(suggestion));
        } catch (IOException e) {
            logger.error("Error sending suggestion apply information", e);
            checkReconnect();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void smallDocumentChange(@Nullable DocumentEvent event) {
        try {
            // Sent as is, null included; no reply is read.
            sendMessage(event);
        } catch (IOException exception) {
            logger.error("Error sending document change information", exception);
            checkReconnect();
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void largeDocumentChange(@Nullable LargeChangeEvent event) {
        try {
            // Same send-and-reconnect handling as smallDocumentChange, for a large change event.
            sendMessage(event);
        } catch (IOException e) {
            logger.error("Error sending document change information", e);
            checkReconnect();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean changeGroup(@Nullable DocumentChangeEventGroup group) {
        // As in suggest, a null group would wait for a reply that never comes.
        if (group == null) {
            return false;
        }
        try {
            sendMessage(group);
            // Besides suggest, this is the only call that waits for a reply, which is a Boolean;
            // a null reply means the group was not accepted.
            return Boolean.TRUE.equals(readMessage());
        } catch (IOException | ClassNotFoundException e) {
            logger.error("Error sending document change information", e);
            checkReconnect();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void sourcesChanged(@Nonnull String sourcesPath, @Nullable IResourceDelta resourceDelta) {
        Objects.requireNonNull(sourcesPath);
        try {
            // The delta may be null; the event is sent without waiting for a reply.
            sendMessage(new WorkspaceEvent(sourcesPath, resourceDelta));
        } catch (IOException e) {
            logger.error("Error sending source change event", e);
            checkReconnect();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setLibraries(@Nonnull String sourcesPath, @Nonnull Collection<String> libraryPaths) {
        try {
            // Sends the library paths for the sources path as one event; no reply is read.
            sendMessage(new BuildPathEvent(sourcesPath, libraryPaths));
        } catch (IOException e) {
            logger.error("Error sending library path change event", e);
            checkReconnect();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Connect to port
     *
     * @param port the service port
     * @return the service, or null if failed
     */
    public static RemoteSuggestionService connectTo(int port) {
        BoundUtil.checkIndex(port);
        // A failed connection or a failed stream setup gives null instead of an exception.
        Socket socket = doConnect(port);
        try {
            return socket != null ? new RemoteSuggestionService(socket) : null;
        } catch (IOException e) {
            LoggerFactory.getLogger(RemoteSuggestionService.class).error("Error connecting to HiCode suggestion service", e);
            return null;
        }
    }

    private static Socket doConnect(int port) {
        try {
            // Any Exception raised while creating the socket is mapped to null.
            return SocketFactory.getInstance().createClientSocket(port);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        // socketLock is re-entrant for sendMessage's own lock on it. The finally clause closes the
        // socket even when sending CLOSE fails, and that failure then propagates.
        synchronized (socketLock) {
            if (socket != null) {
                try {
                    sendMessage(Commands.CLOSE);
                } finally {
                    socket.close();
                }
            }
        }
    }

    @Override
    public String getRethrowExceptionClass() {
        // Null until a suggest reply sets it.
        return exceptionToRethrow;
    }
}
