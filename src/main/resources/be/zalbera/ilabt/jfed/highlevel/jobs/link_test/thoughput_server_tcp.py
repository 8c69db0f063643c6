# Link test throughput server, started on the target node by TestLinksJob: accepts TCP connections on
# PORT and discards what they send, until interrupted (Ctrl-C through the session's terminal) or after
# MAX_SECONDS. When another copy already listens on the port (a node on several links), it only waits.
import socket
import sys
import threading
import time

PORT = 5201
MAX_SECONDS = 600


def drain(conn):
    try:
        while conn.recv(65536):
            pass
    except socket.error:
        pass
    finally:
        conn.close()


def main():
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try:
        srv.bind(("", PORT))
    except socket.error as e:
        sys.stdout.write("port %d in use (%s): another server runs\n" % (PORT, e))
        sys.stdout.flush()
        time.sleep(MAX_SECONDS)
        return 0
    srv.listen(16)
    srv.settimeout(1.0)
    sys.stdout.write("listening on %d\n" % PORT)
    sys.stdout.flush()
    end = time.time() + MAX_SECONDS
    while time.time() < end:
        try:
            conn, addr = srv.accept()
        except socket.timeout:
            continue
        t = threading.Thread(target=drain, args=(conn,))
        t.daemon = True
        t.start()
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main())
    except KeyboardInterrupt:
        sys.exit(0)
