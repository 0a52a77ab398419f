#!/usr/bin/env python3
"""Stand-in for the speed tester hardware (a device: not rebuilt, only imitated).

Opens a pseudo-terminal and prints the path of the port the program should
open (give it to Speed in the system property comm.ports).  For each line of
standard input with four times in milliseconds -- first sensor on, first
sensor off, second sensor on, second sensor off -- it writes one frame as
Monitor reads it: 0xAA, two bytes 0, the error byte 0, the four times as
32-bit big-endian counts of a 3686400/13 Hz clock, 0x55 and the check byte
(0xAA xor'ed with the 20 bytes before it).  Bytes the program sends (its
polls) are read and dropped.
"""
import os
import pty
import sys
import threading
import tty

COUNTS_PER_MS = 3686400 / 13 / 1000


def frame(times):
    body = bytes([0, 0, 0])
    for ms in times:
        body += (round(ms * COUNTS_PER_MS) & 0xFFFFFFFF).to_bytes(4, "big")
    body += bytes([0x55])
    check = 0xAA
    for b in body:
        check ^= b
    return bytes([0xAA]) + body + bytes([check])


def drop_polls(master):
    while True:
        try:
            os.read(master, 1024)
        except OSError:
            return


def main():
    master, slave = pty.openpty()
    tty.setraw(slave)
    print(os.ttyname(slave), flush=True)
    threading.Thread(target=drop_polls, args=(master,), daemon=True).start()
    for line in sys.stdin:
        try:
            times = [float(field) for field in line.split()]
        except ValueError:
            times = []
        if len(times) != 4:
            print("give four times in milliseconds", file=sys.stderr)
            continue
        os.write(master, frame(times))


if __name__ == "__main__":
    main()
