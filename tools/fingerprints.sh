#!/usr/bin/env bash
# Writes prirafen-reload.properties into the built module: one fingerprint per hooked group
# (system_server, portal, catcher) over the compiled classes that group runs, so that an unchanged
# group reads equal on a hot reload and a changed one differs.
set -euo pipefail
cd "$1"
e=com/prirafen/enhance
fp() { find "$@" -name '*.class' -exec sha256sum {} + | LC_ALL=C sort -k2 | sha256sum | cut -c1-32; }
shared="$e/config $e/util $e/xposed $e/hooks/ReflectKt.class $e/hooks/ReflectFormsKt.class"
{
    echo "system=$(fp $shared $e/hooks/ScreenHoldHook*.class)"
    echo "portal=$(fp $e top/yukonga/miuix/kmp/glass androidx/navigationevent ! -name 'ScreenHoldHook*' ! -name 'CatcherHook*')"
    echo "catcher=$(fp $shared $e/hooks/CatcherHook*.class)"
} > prirafen-reload.properties
