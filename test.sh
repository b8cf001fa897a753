#!/usr/bin/env bash
# Builds the SDK and runs its tests under Robolectric. Installs Debian's aidl, aapt and
# android-framework-res first when they are absent (the build calls them).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aidl >/dev/null || ! command -v aapt >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aidl aapt android-framework-res
fi
mvn -B -ntp test "$@"
