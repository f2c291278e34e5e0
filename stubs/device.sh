#!/bin/sh
# Stand-in for the robot's serial device, not a real one: a socat pseudo-terminal whose port end
# is /dev/ttyV0 and whose far end echoes every byte back. COMMAND runs with an empty
# /sys/class/tty, which hides the machine's own ports (its /dev/ttyS0 is the console), so
# /dev/ttyV0 is the first port listed. Needs root and socat. Usage: stubs/device.sh COMMAND...
socat pty,raw,echo=0,link=/dev/ttyV0 exec:cat &
device=$!
while [ ! -e /dev/ttyV0 ]; do sleep 0.1; done
unshare -m sh -c 'mount -t tmpfs none /sys/class/tty && exec "$@"' sh "$@"
status=$?
kill $device
exit $status
