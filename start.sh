#!/usr/bin/env bash
# The start: runs the app under Robolectric against the stub server, with the words given here
# (see README.md). Example: ./start.sh --key demo=Home validate demo connect demo disconnect
cd "$(dirname "$0")" && exec mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.args="$*"
