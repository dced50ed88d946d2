#!/usr/bin/env python3
"""Part of the sound device's stand-in (see asound.conf beside this file).

ALSA's file plugin pipes each playback line into this script as WAV. It writes the samples, without
the header, to the file named by its argument, starting that file again, and no faster than they
would play, so a line that is written to blocks as it would on a sound card.
"""
import struct
import sys
import time

source = sys.stdin.buffer
header = source.read(44)
if len(header) == 44:
    channels, rate = struct.unpack("<HI", header[22:28])
    (bits,) = struct.unpack("<H", header[34:36])
    bytes_per_second = max(1, rate * channels * bits // 8)
    started = time.monotonic()
    written = 0
    with open(sys.argv[1], "wb") as out:
        while chunk := source.read1(8192):
            out.write(chunk)
            out.flush()
            written += len(chunk)
            ahead = started + written / bytes_per_second - time.monotonic()
            if ahead > 0:
                time.sleep(ahead)
