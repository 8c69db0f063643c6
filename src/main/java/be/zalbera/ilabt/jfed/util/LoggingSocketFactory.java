/*
 * Wraps any SocketFactory so that the sockets it produces report connect, first read, first write
 * and close events to registered SocketLogger listeners. Each createSocket overload asks the real
 * factory for a socket and wraps it in a LoggingSocket, whose overridden methods delegate to that
 * real socket. The streams it returns are also wrappers that share the socket's firstRead and
 * firstWrite flags, so each first-read and first-write event pair fires at most once per socket.
 * Events pass through fire, which calls each listener in turn on the thread doing the I/O.
 */
package be.zalbera.ilabt.jfed.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket factory that logs events related to the socket.
 */
public class LoggingSocketFactory extends SocketFactory {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingSocketFactory.class);

    @Nonnull
    private final SocketFactory realSocketFactory;

    /**
     * Copy-on-write, so listeners may be added or removed from other threads while fire iterates;
     * each fire walks the list as it was when iteration began. The same logger added twice is
     * called twice, and remove drops only one occurrence.
     */
    @Nonnull
    private final List<SocketLogger> loggers;

    public LoggingSocketFactory(@Nonnull SocketFactory realSocketFactory) {
        this.realSocketFactory = realSocketFactory;
        loggers = new CopyOnWriteArrayList<>();
    }

    public void addSocketLogger(@Nonnull SocketLogger socketLogger) {
        loggers.add(socketLogger);
    }

    public void removeSocketLogger(@Nonnull SocketLogger socketLogger) {
        loggers.remove(socketLogger);
    }

    /**
     * Lets fire take a method reference such as SocketLogger::onClose and apply it to each
     * listener.
     */
    protected interface SocketLoggerFire {
        void fire(SocketLogger l);
    }

    /**
     * Each listener runs inside its own try block. An exception from one is logged, the remaining
     * listeners still run, and nothing reaches the socket caller. Listeners run synchronously, so
     * a slow one delays the I/O call that fired it.
     */
    protected void fire(SocketLoggerFire f) {
        loggers.stream().forEach(l -> {
            try {
                f.fire(l);
            } catch(Exception e) {
                LOG.error("Exception logging socket action.", e);
            }
        });
    }

    @Override
    public Socket createSocket() throws IOException {
        // The only overload that returns an unconnected socket. The caller later connects through
        // the wrapper, so onConnectStart and onConnectEnd fire.
        return new LoggingSocket(realSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException, UnknownHostException {
        // SocketFactory's host-and-port overloads return a socket the real factory has already
        // connected. Wrapping it afterwards means connect events never fire for these sockets;
        // only read, write and close events do.
        return new LoggingSocket(realSocketFactory.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException, UnknownHostException {
        return new LoggingSocket(realSocketFactory.createSocket(s, i, inetAddress, i1));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return new LoggingSocket(realSocketFactory.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
        return new LoggingSocket(realSocketFactory.createSocket(inetAddress, i, inetAddress1, i1));
    }

    /**
     * The wrapper's own inherited Socket state is never connected. Each overridden query or option
     * call answers from realSocket instead.
     */
    private class LoggingSocket extends Socket {

        private final Socket realSocket;

        /**
         * Kept per socket rather than per stream. getInputStream and getOutputStream return a new
         * wrapper on every call, and the shared flag stops a second stream from reporting another
         * first read or first write.
         */
        private AtomicBoolean firstRead = new AtomicBoolean(false);
        private AtomicBoolean firstWrite = new AtomicBoolean(false);

        public LoggingSocket(Socket realSocket) {
            this.realSocket = realSocket;
        }

        @Override
        public void connect(SocketAddress socketAddress) throws IOException {
            // Start fires before the blocking connect and end fires after it. If connect throws,
            // only onConnectStart is seen.
            fire(SocketLogger::onConnectStart);
                realSocket.connect(socketAddress);
            fire(SocketLogger::onConnectEnd);
        }

        @Override
        public void connect(SocketAddress socketAddress, int i) throws IOException {
            fire(SocketLogger::onConnectStart);
            realSocket.connect(socketAddress, i);
            fire(SocketLogger::onConnectEnd);
        }

        @Override
        public void bind(SocketAddress socketAddress) throws IOException {
            realSocket.bind(socketAddress);
        }

        @Override
        public InetAddress getInetAddress() {
            return realSocket.getInetAddress();
        }

        @Override
        public InetAddress getLocalAddress() {
            return realSocket.getLocalAddress();
        }

        @Override
        public int getPort() {
            return realSocket.getPort();
        }

        @Override
        public int getLocalPort() {
            return realSocket.getLocalPort();
        }

        @Override
        public SocketAddress getRemoteSocketAddress() {
            return realSocket.getRemoteSocketAddress();
        }

        @Override
        public SocketAddress getLocalSocketAddress() {
            return realSocket.getLocalSocketAddress();
        }

        @Override
        public SocketChannel getChannel() {
            return realSocket.getChannel();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call wraps the real stream anew; the first-read flag still belongs to this
            // socket.
            return new LoggerInputStream(realSocket.getInputStream());
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return new LoggerOutputStream(realSocket.getOutputStream());
        }

        @Override
        public void setTcpNoDelay(boolean b) throws SocketException {
            realSocket.setTcpNoDelay(b);
        }

        @Override
        public boolean getTcpNoDelay() throws SocketException {
            return realSocket.getTcpNoDelay();
        }

        @Override
        public void setSoLinger(boolean b, int i) throws SocketException {
            realSocket.setSoLinger(b, i);
        }

        @Override
        public int getSoLinger() throws SocketException {
            return realSocket.getSoLinger();
        }

        @Override
        public void sendUrgentData(int i) throws IOException {
            realSocket.sendUrgentData(i);
        }

        @Override
        public void setOOBInline(boolean b) throws SocketException {
            realSocket.setOOBInline(b);
        }

        @Override
        public boolean getOOBInline() throws SocketException {
            return realSocket.getOOBInline();
        }

        @Override
        public synchronized void setSoTimeout(int i) throws SocketException {
            realSocket.setSoTimeout(i);
        }

        @Override
        public synchronized int getSoTimeout() throws SocketException {
            return realSocket.getSoTimeout();
        }

        @Override
        public synchronized void setSendBufferSize(int i) throws SocketException {
            realSocket.setSendBufferSize(i);
        }

        @Override
        public synchronized int getSendBufferSize() throws SocketException {
            return realSocket.getSendBufferSize();
        }

        @Override
        public synchronized void setReceiveBufferSize(int i) throws SocketException {
            realSocket.setReceiveBufferSize(i);
        }

        @Override
        public synchronized int getReceiveBufferSize() throws SocketException {
            return realSocket.getReceiveBufferSize();
        }

        @Override
        public void setKeepAlive(boolean b) throws SocketException {
            realSocket.setKeepAlive(b);
        }

        @Override
        public boolean getKeepAlive() throws SocketException {
            return realSocket.getKeepAlive();
        }

        @Override
        public void setTrafficClass(int i) throws SocketException {
            realSocket.setTrafficClass(i);
        }

        @Override
        public int getTrafficClass() throws SocketException {
            return realSocket.getTrafficClass();
        }

        @Override
        public void setReuseAddress(boolean b) throws SocketException {
            realSocket.setReuseAddress(b);
        }

        @Override
        public boolean getReuseAddress() throws SocketException {
            return realSocket.getReuseAddress();
        }

        @Override
        public synchronized void close() throws IOException {
            // onClose fires after the real socket is closed, and it does not fire if close throws.
            // Closing twice fires onClose twice, because closing an already closed socket returns
            // normally.
            realSocket.close();
            fire(SocketLogger::onClose);
        }

        @Override
        public void shutdownInput() throws IOException {
            realSocket.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException {
            realSocket.shutdownOutput();
        }

        @Override
        public boolean isConnected() {
            return realSocket.isConnected();
        }

        @Override
        public boolean isBound() {
            return realSocket.isBound();
        }

        @Override
        public boolean isClosed() {
            return realSocket.isClosed();
        }

        @Override
        public boolean isInputShutdown() {
            return realSocket.isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown() {
            return realSocket.isOutputShutdown();
        }

        @Override
        public void setPerformancePreferences(int i, int i1, int i2) {
            realSocket.setPerformancePreferences(i, i1, i2);
        }

        private class LoggerInputStream extends InputStream {

            private InputStream realInputStream;

            public LoggerInputStream(InputStream realInputStream) {
                this.realInputStream = realInputStream;
            }

            @Override
            public int read(@NotNull byte[] bytes) throws IOException {
                // compareAndSet(false, true) succeeds for exactly one call per socket, even with
                // concurrent readers. For example, the first read() sees true, and later
                // read(byte[]) calls see false. The end event fires after the real read returns,
                // including when it returns -1. If the read throws, the end event does not fire.
                boolean isFirstRead = firstRead.compareAndSet(false, true) ;
                if (isFirstRead) fire(SocketLogger::onFirstReadStart);
                int res = realInputStream.read(bytes);
                if (isFirstRead) fire(SocketLogger::onFirstReadEnd);
                return res;
            }

            @Override
            public int read(@NotNull byte[] bytes, int i, int i1) throws IOException {
                boolean isFirstRead = firstRead.compareAndSet(false, true) ;
                if (isFirstRead) fire(SocketLogger::onFirstReadStart);
                int res = realInputStream.read(bytes, i, i1);
                if (isFirstRead) fire(SocketLogger::onFirstReadEnd);
                return res;
            }

            @Override
            public long skip(long l) throws IOException {
                // Skipping bytes is not treated as a read, so the flag is left untouched.
                return realInputStream.skip(l);
            }

            @Override
            public int available() throws IOException {
                return realInputStream.available();
            }

            @Override
            public void close() throws IOException {
                realInputStream.close();
            }

            @Override
            public synchronized void mark(int i) {
                realInputStream.mark(i);
            }

            @Override
            public synchronized void reset() throws IOException {
                realInputStream.reset();
            }

            @Override
            public boolean markSupported() {
                return realInputStream.markSupported();
            }

            @Override
            public int read() throws IOException {
                // Same once-per-socket check as the array reads, shared with them through
                // firstRead.
                boolean isFirstRead = firstRead.compareAndSet(false, true) ;
                if (isFirstRead) fire(SocketLogger::onFirstReadStart);
                int res = realInputStream.read();
                if (isFirstRead) fire(SocketLogger::onFirstReadEnd);
                return res;
            }
        }

        private class LoggerOutputStream extends OutputStream {

            private OutputStream realOutputStream;

            public LoggerOutputStream(OutputStream realOutputStream) {
                this.realOutputStream = realOutputStream;
            }

            @Override
            public void write(@NotNull byte[] bytes) throws IOException {
                // Mirrors the first-read logic with firstWrite. The start event precedes the
                // possibly blocking write, and the end event fires only if the write returns
                // normally.
                boolean isFirstWrite = firstWrite.compareAndSet(false, true) ;
                if (isFirstWrite) fire(SocketLogger::onFirstWriteStart);
                realOutputStream.write(bytes);
                if (isFirstWrite) fire(SocketLogger::onFirstWriteEnd);
            }

            @Override
            public void write(@NotNull byte[] bytes, int i, int i1) throws IOException {
                boolean isFirstWrite = firstWrite.compareAndSet(false, true) ;
                if (isFirstWrite) fire(SocketLogger::onFirstWriteStart);
                realOutputStream.write(bytes, i, i1);
                if (isFirstWrite) fire(SocketLogger::onFirstWriteEnd);
            }

            @Override
            public void write(int i) throws IOException {
                boolean isFirstWrite = firstWrite.compareAndSet(false, true) ;
                if (isFirstWrite) fire(SocketLogger::onFirstWriteStart);
                realOutputStream.write(i);
                if (isFirstWrite) fire(SocketLogger::onFirstWriteEnd);
            }

            @Override
            public void flush() throws IOException {
                // Flushing is not reported and does not count as a write.
                realOutputStream.flush();
            }

            @Override
            public void close() throws IOException {
                realOutputStream.close();
            }
        }
    }


    /**
     * The callbacks take no arguments, so a listener cannot tell which socket fired. Per-socket
     * tracking needs one factory, or one listener registration, per socket of interest.
     */
    public interface SocketLogger {
        void onConnectStart();
        void onConnectEnd();
        void onFirstReadStart();
        void onFirstReadEnd();
        void onFirstWriteStart();
        void onFirstWriteEnd();
        void onClose();
    }
}
