#!/usr/bin/env python3
"""Stand-in for the scale on the serial port: a pseudo terminal in raw mode, linked at
/dev/ttyUSB0 (or the path given as first argument), that streams the weight it holds several
times a second as `ST,GS,+  1.234  kg` CR LF ("US" instead of "ST" for a moment after the weight
changes). Each line on its standard input is a new weight in kg.
"""
import os
import signal
import sys
import threading
import time
import tty

LINK = sys.argv[1] if len(sys.argv) > 1 else '/dev/ttyUSB0'
UNSTABLE_SECONDS = 0.6

state = {'weight': 0.0, 'changed': 0.0}


def read_weights():
    for line in sys.stdin:
        try:
            weight = float(line.strip().replace(',', '.'))
        except ValueError:
            print('not a weight in kg: %r' % line.strip(), file=sys.stderr, flush=True)
            continue
        state['weight'], state['changed'] = weight, time.monotonic()


def main():
    signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
    master, slave = os.openpty()
    tty.setraw(slave)
    os.set_blocking(master, False)
    if os.path.lexists(LINK):
        os.remove(LINK)
    os.symlink(os.ttyname(slave), LINK)
    print('scale stand-in on %s (%s)' % (LINK, os.ttyname(slave)), flush=True)
    threading.Thread(target=read_weights, daemon=True).start()
    try:
        while True:
            stable = time.monotonic() - state['changed'] > UNSTABLE_SECONDS
            weight = state['weight']
            line = '%s,GS,%s%7.3f  kg\r\n' % ('ST' if stable else 'US', '-' if weight < 0 else '+', abs(weight))
            try:
                os.write(master, line.encode('ascii'))
            except BlockingIOError:
                pass  # nobody reads the port: the line is dropped, as a scale's would be
            time.sleep(0.2)
    finally:
        os.remove(LINK)


if __name__ == '__main__':
    main()
