#!/bin/bash
# For developers: runs Maven offline in a build folder of its own and a network namespace of its
# own, so that several builds and stand-in servers (ports 80/443) can run side by side.
# usage: build/try.sh <build dir> <maven arguments...>   e.g. build/try.sh /tmp/b1 test -Dtest=FoundationTest
dir=$1
shift
exec unshare -n bash -c 'ip link set lo up && exec mvn -o -q -B -Dbuild.dir="$0" "$@"' "$dir" "$@"
