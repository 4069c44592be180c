#!/usr/bin/env python3
"""Stand-in for a smart appliance: python3 stubs/device.py IP DID HTYPE DEVTYPE PORT [SSID]
Speaks the UDP text protocol of the native SDK stand-in (stubs/hiconnect_jni.c) from
IP:PORT. Without SSID, and after a reset, it waits on IP:56801 for smart config."""
import json
import socket
import sys
import time

ip, did, htype, devtype, port = sys.argv[1], sys.argv[2], int(sys.argv[3]), int(sys.argv[4]), int(sys.argv[5])
ssid = sys.argv[6] if len(sys.argv) > 6 else None
stack = (ip, 56800)
state = {}
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind((ip, port))


def send(*words):
    sock.sendto(" ".join(map(str, words)).encode(), stack)


def wait_config():
    cfg = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    cfg.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    cfg.bind((ip, 56801))
    while True:
        words = cfg.recv(4096).decode().split(" ", 2)
        if words[0] == "config" and len(words) == 3:
            cfg.close()
            return words[1]


next_on = 0
while True:
    if ssid is None:
        ssid = wait_config()
        next_on = 0
    if time.time() >= next_on:
        send("on", did, json.dumps({"DID": did, "HType": htype, "CInfo": ssid, "ip": ip, "ConnPort": port,
                                    "devList": [{"devId": "dev" + did, "DevType": devtype, "DState": 0}]}))
        next_on = time.time() + 1
    sock.settimeout(max(0.01, next_on - time.time()))
    try:
        msg = sock.recv(8192).decode()
    except OSError:
        continue
    words, devId = msg.split(" "), "dev" + did
    cmd, seq = words[0], words[1]
    if cmd in ("control", "getData"):
        _, _, devId, arg = msg.split(" ", 3)
        if cmd == "getData":
            send("data", seq, did, devId, json.dumps(state))
            continue
        state.update(json.loads(arg))
    elif cmd in ("update", "updateHost", "bindGW"):
        state[cmd] = words[2:]
    elif cmd != "reset":
        continue
    send("status", seq, 0, did, devId, json.dumps(state))
    if cmd == "reset":
        send("off", did)
        ssid = None
