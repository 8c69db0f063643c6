# Link test client, run by TestLinksJob on a node: python link_tester.py <node> <interface> <target>...
# For each target node (its client id, resolved through the node's hosts file) it pings it, measures the
# TCP throughput to the throughput server (thoughput_server_tcp.py, PORT) and reads the speed of the local
# device that leads to it. Prints a JSON list with per target:
# {"target", "ping", "loss" (percent), "measured_bw" (Mbps), "iface_dev", "iface_speed" (Mbps)}.
import json
import re
import socket
import subprocess
import sys
import time

PORT = 5201
SEND_SECONDS = 2.0


def run(cmd):
    try:
        p = subprocess.Popen(cmd, stdout=subprocess.PIPE, stderr=subprocess.PIPE)
    except OSError as e:
        sys.stderr.write("cannot run %s: %s\n" % (cmd[0], e))
        return 127, "", str(e)
    out, err = p.communicate()
    return p.returncode, out.decode("utf-8", "replace"), err.decode("utf-8", "replace")


def ping(ip):
    rc, out, err = run(["ping", "-c", "10", "-i", "0.2", "-q", ip])
    m = re.search(r"(\d+) packets transmitted, (\d+) (?:packets )?received", out)
    loss = re.search(r"([\d.]+)% packet loss", out)
    received = int(m.group(2)) if m else 0
    return received > 0, float(loss.group(1)) if loss else 100.0


def device_to(ip):
    rc, out, err = run(["ip", "route", "get", ip])
    m = re.search(r"\bdev (\S+)", out)
    return m.group(1) if m else "unknown"


def device_speed(dev):
    try:
        with open("/sys/class/net/%s/speed" % dev) as f:
            return int(f.read().strip())
    except (IOError, OSError, ValueError):
        return -1


def throughput(ip):
    data = b"\0" * 65536
    try:
        s = socket.create_connection((ip, PORT), 5)
    except socket.error as e:
        sys.stderr.write("no throughput server at %s:%d: %s\n" % (ip, PORT, e))
        return -1.0
    sent = 0
    start = time.time()
    try:
        while time.time() - start < SEND_SECONDS:
            s.sendall(data)
            sent += len(data)
    except socket.error as e:
        sys.stderr.write("sending to %s failed: %s\n" % (ip, e))
    finally:
        s.close()
    elapsed = time.time() - start
    return sent * 8.0 / elapsed / 1e6 if elapsed > 0 else -1.0


def main(args):
    if len(args) < 2:
        sys.stderr.write("usage: link_tester.py <node> <interface> <target>...\n")
        return 2
    node, iface = args[0], args[1]
    res = []
    for target in args[2:]:
        r = {"target": target, "ping": False, "loss": 100.0, "measured_bw": -1.0, "iface_dev": "unknown", "iface_speed": -1}
        try:
            ip = socket.gethostbyname(target)
        except socket.error as e:
            sys.stderr.write("%s (%s): cannot resolve %s: %s\n" % (node, iface, target, e))
            res.append(r)
            continue
        r["ping"], r["loss"] = ping(ip)
        r["iface_dev"] = device_to(ip)
        r["iface_speed"] = device_speed(r["iface_dev"])
        r["measured_bw"] = throughput(ip)
        res.append(r)
    sys.stdout.write(json.dumps(res))
    sys.stdout.flush()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
