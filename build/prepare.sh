#!/usr/bin/env bash
# Unpacks the support-library AARs (Maven can't put an AAR on a classpath) into target/classes,
# and runs Debian's aapt to make R for the app and the two libraries that carry resources.
set -euo pipefail
repo=$1 v=$2
mkdir -p target/aar target/classes target/generated-sources/r
unpack() { # name path
  local dir=target/aar/$1
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && (cd "$dir" && jar xf "$2"); fi
}
for a in support-compat recyclerview-v7 localbroadcastmanager customview versionedparcelable; do
  unpack "$a-$v" "$repo/com/android/support/$a/$v/$a-$v.aar"
  (cd target/classes && jar xf "../aar/$a-$v/classes.jar")
done
unpack monitor-1.8.0 "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar"
rm -rf target/classes/META-INF
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -S "target/aar/support-compat-$v/res" -S "target/aar/recyclerview-v7-$v/res" \
  --auto-add-overlay --extra-packages android.support.compat:android.support.v7.recyclerview \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
